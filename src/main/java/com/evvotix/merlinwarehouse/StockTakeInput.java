/*
 * Runs the stock-take counting screen. The user enters a part (typed or scanned), and where needed
 * a bin, pallet, lot and quantity; each step is checked against stbatch rows for the batch through
 * WebService.runSQL, and the count is then posted with fn_sttake_insert, or with
 * fn_stbatch_count_serials for serial-tracked stock counted by bin. mMethod 1 counts by bin (bin,
 * then pallet, then part, then lot); other methods start from the part. The flags read in onCreate
 * and mRecount decide which queries, fields and menu items apply. Network steps run on the shared
 * worker thread t and set mLoading so the key and focus listeners do not start a second lookup;
 * widget changes are posted back with runOnUiThread. The nested dialogs list remaining or
 * discrepant rows, filter by bin and pick serial numbers, reading activity state through its
 * getters and handing results back through setStock, showRemaining or SerialSelectionComplete.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds all screen state in fields shared between the UI thread and the worker runnables. The
 * runnables read widget text directly from their background thread and write to widgets only
 * inside runOnUiThread blocks.
 */
public class StockTakeInput extends Activity {

	EditText editPart, editBin, editLot, editQty, editPallet;
	Button btnConfirm, btnStockEnquiry, btnScan;
	TextView txtCounted, txtCountedQty, txtPallet, txtLot, txtNotes;
	ProgressBar progressBar1;

	/**
	 * The record currently on screen, built by getStock or passed in by setStock from the list
	 * dialog. validateBin, validateLot, insertBin and the confirm runnables call its getters
	 * without a null check, so they must only run once a part has been loaded.
	 */
	private StructStock Stock;
	Context mContext;

	private StructStock StockAdd;
	/**
	 * Set true by each worker runnable for as long as it runs, and around programmatic setText and
	 * requestFocus calls in setStock and onActivityResult. Every key and focus listener checks it,
	 * so field changes made by the code itself do not start another lookup.
	 */
	private boolean mLoading = false;

	private Database db;

	/**
	 * mCompany and mDepot are the source company and depot from the intent; getStock uses them for
	 * Stock setting 22 and the barcode serial, and UpdateCounts and the snapshot screen receive
	 * them.
	 */
	private Integer mCompany; //Selected company
	/**
	 * mStock38 holds the raw Stock 38 setting text. Only the number before its first comma is
	 * used, as mPrefixLength.
	 */
	private String mDepot, mURL, mDSN, mStock38, mInitials;
	/**
	 * mStockCompany and mStockDepot select the stbatch rows; nearly every query filters on them
	 * rather than on mCompany and mDepot. mPrefixLength is how many leading bin characters form a
	 * bin prefix in the Remaining list.
	 */
	private int mStockCompany, mUsernum, mPrefixLength;
	private String mStockDepot;

	/**
	 * Filled by the getAllBins thread only when the local database turns on bin validation. When
	 * mBinValidation is set, validateBin rejects any bin not in this list, including while the
	 * list is still empty before that thread returns.
	 */
	private ArrayList<String> mBins;
	/**
	 * t is the shared worker thread. Each launcher calls Common.InterruptThread(t) before
	 * replacing it, so starting a new step interrupts whatever step was running. t1 is used only
	 * by GetStock38.
	 */
	Thread t, t1;

	/**
	 * Bin filter chosen in the filter dialog and returned by getBin() for the Remaining list; an
	 * empty string means no filter. The local variables named Bin inside the runnables are
	 * unrelated to it.
	 */
	private String Bin = "";
	/**
	 * Part code handed to the snapshot screen by amendSnapshot. clearScreen and the Add Part menu
	 * item reset it to an empty string, so the snapshot screen then opens without a part.
	 */
	private String mPart = "";

	/**
	 * Last showCounted value passed to showRemaining. In mode 0 with no recount, the Remaining
	 * dialog's onStart inverts it into ShowCounted, so true here makes the list show only rows
	 * that are still uncounted.
	 */
	private boolean ShowRemain = false;
	/**
	 * A full stock take turns on mAllowAmendSnapshot in onCreate, whatever the preference says.
	 */
	private boolean FullStocktake;
	private String mBarcodeSettings, mBarcodeDepot;
	private boolean mBinValidation;
	private boolean mAllowAmendSnapshot;
	private boolean mAllowUpdateCounts;
	private boolean mAllowDiscrepancies;

	/**
	 * Bin and lot to place on screen for the next record shown. Set by setPart and setStock,
	 * written into the fields by showRecord and then cleared, so each value applies only once. An
	 * empty selectedBin with several matching rows makes showRecord open the list instead.
	 */
	private String selectedBin = "";
	private String selectedLot = "";

	private boolean mAllowStockEnquiry, SystemLogging;
	private boolean mAutoConfirm;
	private boolean focusDisabled = false;
	private boolean enterKeyDown = false;
	private boolean mHideScanButton;

	/**
	 * Number of stbatch rows that matched the last lookup, or -1 before one. getStock sets it from
	 * the barcode count, or from the part count when the barcode finds no row. showRecord treats
	 * values above 1 as needing a choice from the list, and 1 as enough to fill the bin for stock
	 * type 2.
	 */
	int batchCount = -1;

	/**
	 * mBatch is the stock-take batch being counted. A nonzero mRecount adds an sttake_recount
	 * filter to most lookups and, with mMethod 2, turns off amending, updating counts and the
	 * discrepancy list.
	 */
	private int mBatch, mRecount;

	private int mBarcodeCompany;

	/**
	 * 1 selects counting by bin: a different layout, bin-first field order and bin and pallet
	 * filters in every lookup. The value 2 is tested only together with mRecount; other values use
	 * the part-first path.
	 */
	private int mMethod = 0;

	/**
	 * Written by the serial number dialog when the user confirms: stbatchids holds the ticked
	 * existing rows, zerostbatchids the unticked ones, newSerials the serials typed in.
	 * serialSelectionComplete joins each list with "~,~" for fn_stbatch_count_serials.
	 */
	public ArrayList<Integer> stbatchids = new ArrayList<Integer>();
	public ArrayList<Integer> zerostbatchids = new ArrayList<Integer>();
	public ArrayList<String> newSerials = new ArrayList<String>();

	private boolean mShowList = false;
	private boolean mDiscrepancyChecking = false;
	/**
	 * stbatchids posted while a discrepancy was on screen with discrepancy checking on. The
	 * Discrepancies list leaves these out, so rows already rechecked during this session drop out
	 * of it.
	 */
	private ArrayList<Integer> CheckedDiscrepancies = new ArrayList<Integer>();
	/**
	 * Set when the user agrees to add a bin that is not in the snapshot, and reset at the start of
	 * each validateBin run. While true, validatePallet also searches this batch for the pallet and
	 * can call insertPallet itself.
	 */
	private boolean mBinAdded = false;
	private boolean mUseFrontCamera = false;
	/**
	 * True when feature 406 is active for the stock company; addBin then opens the snapshot screen
	 * with request code 3 instead of inserting the bin row itself.
	 */
	private boolean ExtraFields = false;
	/**
	 * When false, getStock sets the barcode quantity to 1.0 whatever the barcode row holds, so
	 * each scan counts as a single unit.
	 */
	private boolean mUseBarcodeQty;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without extras every field keeps its default, so mMethod stays 0 and mBatch and mRecount
		// stay 0.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCompany = extras.getInt("mCompany");
			mDepot = extras.getString("mDepot");
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");
			mBatch = extras.getInt("mBatch");
			mUsernum = extras.getInt("mUsernum");
			mInitials = extras.getString("mInitials");
			mStockCompany = extras.getInt("mStockCompany");
			mStockDepot = extras.getString("mStockDepot");
			mBinValidation = extras.getBoolean("binValidation", false);
			FullStocktake = extras.getBoolean("full", false);
			mMethod = extras.getInt("method", 0);
			mRecount = extras.getInt("recount", 0);
		}

		// The layout must be set before any findViewById call below. Both layouts must supply
		// every id this class looks up, since the same lookups run for both methods.
		if (mMethod == 1)
			setContentView(R.layout.activity_stock_take_input_by_bin);
		else
			setContentView(R.layout.activity_stock_take_input);

		// The up arrow is handled as android.R.id.home in onOptionsItemSelected, which returns the
		// batch and closes the screen.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		//Init the context
		mContext = this;

		//Database
		db = new Database(this);

		//Set defaults
		mPrefixLength = 4;

		//Get Stock 38 setting. This controls the bin prefix length
		GetStock38();

		//Get features
		getFeatures();

		// mPrefixLength has already been set to 4 above, so the Remaining list has a prefix length
		// even if the GetStock38 thread has not finished. That thread sets mLoading while it runs,
		// so input is ignored until it returns. mBins must exist before GetAllBins starts, because
		// validateBin may read it before that thread replaces it.
		mBins = new ArrayList<String>();
		//Get company setting for bin validation and load the bins if it is on
		if (db.getBinvalidation(mStockCompany, mStockDepot) != 0)
		{
			// The local database can only switch validation on. A zero setting leaves whatever the
			// binValidation extra set.
			mBinValidation = true;
			GetAllBins();
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		mAllowStockEnquiry = settings.getBoolean("stocktake_stock_enquiry", false);
		mAutoConfirm = settings.getBoolean("stocktake_qty_confirm", false);
		mHideScanButton = settings.getBoolean("scan_button_hidden", false);
		SystemLogging = settings.getBoolean("system_logging", false);
		mAllowAmendSnapshot = settings.getBoolean("stocktake_amend_snapshot", false);
		mAllowUpdateCounts = settings.getBoolean("stocktake_update_counts", false);
		mAllowDiscrepancies = settings.getBoolean("stocktake_discrepancies", false);
		mShowList = settings.getBoolean("stocktake_show_list", false);
		mDiscrepancyChecking = settings.getBoolean("stocktake_discrepancy_check", false);
		mUseFrontCamera = settings.getBoolean("front_camera", false);
		mUseBarcodeQty = settings.getBoolean("use_barcode_qty", false);

		// Any full stock take may amend the snapshot, which also shows the Add Part menu item when
		// mMethod is not 1.
		if (mAllowAmendSnapshot == false && FullStocktake == true)
			mAllowAmendSnapshot = true;

		//For a recount in method 2 don't allow amend, update or discrepancy checking
		if (mMethod == 2 && mRecount > 0)
		{
			// For a method 2 recount these flags are cleared after the preferences are read, so
			// the preferences cannot turn them back on.
			mAllowAmendSnapshot = false;
			mAllowUpdateCounts = false;
			mAllowDiscrepancies = false;
		}

		//Get the screen widgets
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		// The buttons are looked up before their visibility is set below; btnStockEnquiry must
		// also be assigned before clearScreen, because setFieldsEnabled uses this field.
		btnStockEnquiry = (Button) findViewById(R.id.btn_stock_enquiry);
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnScan = (Button) findViewById(R.id.btn_scan);

		//Hide stock enquiry if not allowed
		if (mAllowStockEnquiry == false)
			btnStockEnquiry.setVisibility(View.GONE);
		else
			btnStockEnquiry.setVisibility(View.VISIBLE);

		//Hide confirm button if in auto confirm mode
		if (mAutoConfirm == true)
			btnConfirm.setVisibility(View.GONE);
		else
			btnConfirm.setVisibility(View.VISIBLE);

		//Hide scan button if disabled
		if (mHideScanButton == true)
			btnScan.setVisibility(View.GONE);
		else
			btnScan.setVisibility(View.VISIBLE);

		//Set stock enquiry on click
		btnStockEnquiry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				openStockEnquiry();
			}
		});

		//Get the screen widgets
		editPart = (EditText) findViewById(R.id.edit_part);
		// editPallet, txtCounted, txtCountedQty and txtNotes must be assigned before the
		// clearScreen call below, because clearScreen and setFieldsEnabled use these fields
		// directly. The editBin, editLot and editQty fields are only assigned after that call, so
		// those two methods look them up by id instead.
		editPallet = (EditText) findViewById(R.id.edit_pallet);
		txtPallet = (TextView) findViewById(R.id.txt_pallet);
		txtLot = (TextView) findViewById(R.id.txt_lot);
		txtCounted = (TextView) findViewById(R.id.txt_counted);
		txtCountedQty = (TextView) findViewById(R.id.txt_counted_qty);
		txtCounted.setVisibility(View.GONE);
		txtCountedQty.setVisibility(View.GONE);
		txtNotes = (TextView) findViewById(R.id.txt_notes);
		txtNotes.setVisibility(View.GONE);

		//Clear screen and focus on part
		clearScreen(true);

		//Set text for batch
		TextView txtBatch = (TextView) findViewById(R.id.txt_batch);
		// After clearScreen has run, the batch number is shown. When system logging is on,
		// startStockTake then writes the start entry.
		txtBatch.setText("Batch: " + mBatch);

		//Log the start of the stock take to the system log
		if (SystemLogging)
			startStockTake();

		// In method 1 the part is loaded only on Enter or Tab, as a scanner sends them. Other
		// methods load it when the part field loses focus.
		if (mMethod == 1)
		{
			//Set the on key action for the part number
			editPart.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					//If the enter or tab key is pressed...
					if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) && event.getAction() == KeyEvent.ACTION_DOWN && !mLoading)
					{
						// Upper-casing the text is done before the GS1 check and before getStock
						// reads the field, so the lookups compare upper-case codes.
						editPart.setText(editPart.getText().toString().toUpperCase());

						//GS1 Part Detection
						//If the scanned string contains 0x1D char then it is either GS1 or GTIN and not a part code
						if (editPart.getText().toString().contains(String.valueOf((char) 29)))
						{
							try
							{
								GS128Barcode barcode = new GS128Barcode(editPart.getText().toString(), (char) 29);
								editPart.setText(barcode.getGTIN());
							}
							catch (Exception e) {
								// If parsing fails the raw scanned text stays in the field and is
								// looked up as entered.
								Common.WriteLog(e, null);
							}
						}

						// Returning true consumes the key so focus stays put while getStock works.
						// An empty field falls through to return false and the key gets its
						// default handling.
						if (!editPart.getText().toString().equals(""))
						{
							//Get the part record
							getStock();

							//Close the keyboard
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(editPart.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

							return true;
						}
					}
					return false;
				}
			});
		}
		else
		{
			editPart.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				// Done, Next, or Enter and Tab key-down only clear focus, which fires the focus
				// listener below that does the loading. Every action is consumed, because the
				// method returns true in all cases.
				public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
							|| (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_TAB) && event.getAction() == KeyEvent.ACTION_DOWN)) {
						editPart.clearFocus();
					}
					return true;
				}
			});

			//Load the part when the part field loses focus
			editPart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Loads the part when focus leaves the field and no other lookup is running;
					// an empty field is ignored.
					if (!hasFocus && !mLoading) {
						//GS1 Part Detection
						//If the scanned string contains 0x1D char then it is either GS1 or GTIN and not a part code
						if (editPart.getText().toString().contains(String.valueOf((char) 29)))
						{
							try
							{
								GS128Barcode barcode = new GS128Barcode(editPart.getText().toString(), (char) 29);
								editPart.setText(barcode.getGTIN());
							}
							catch (Exception e) {
								Common.WriteLog(e, null);
							}
						}

						//Check the bin field has not got focus
						if (!((mMethod == 1) && (editBin.hasFocus())))
						{
							if (!editPart.getText().toString().equals(""))
								getStock();
						}
					}
				}
			});
		}

		//Set the on key action for the bin
		editBin = (EditText) findViewById(R.id.edit_bin);
		editBin.setOnKeyListener(new View.OnKeyListener() {
			// Only Enter or Tab key-down while nothing is loading is handled. Returning false for
			// all other events leaves normal typing to the system.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				//If the enter or tab key is pressed...
				if ((keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_TAB) || (event.getAction() != KeyEvent.ACTION_DOWN) || mLoading)
				{
					//Ignore unspecified key events
					return false;
				}
				//If we have the correct event and we are not loading
				else
				{
					//Set to uppercase
					editBin.setText(editBin.getText().toString().toUpperCase());

					//If the text is empty then skip validation
					//Otherwise validate the bin.
					if (!editBin.getText().toString().equals(""))
					{
						//Get the bin
						validateBin();
					}
					//Close the keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editBin.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					return true;
				}
			}
		});

		//Set the focus change trigger for the bin field.
		editBin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// Losing focus validates the bin even when it is empty, unlike the key handler.
			// Nothing happens while a lookup is running.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				//Only perform if we are not loading
				if (!mLoading) {
					if (!hasFocus)
					{
						validateBin();
					}
					else
					{
						//If stock take is by bin then clear screen but keep the bin
						if (mMethod == 1)
						{
							// In method 1 returning to the bin field starts a fresh entry:
							// everything is cleared except the typed bin, upper-cased.
							// clearScreen(false) does not move focus back, so the user stays in
							// the bin field.
							String bin = editBin.getText().toString().toUpperCase();
							clearScreen(false);
							editBin.setText(bin);
						}
					}
				}
			}
		});

		//Set the on key action for the lot
		editLot = (EditText) findViewById(R.id.edit_lot);
		editLot.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				//If the enter or tab key is pressed...
				if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) && event.getAction() == KeyEvent.ACTION_DOWN && !mLoading)
				{
					//Set uppercase
					editLot.setText(editLot.getText().toString().toUpperCase());

					//Validate the lot if a part has been loaded
					if (Stock != null)
					{
						validateLot();

						//close keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editLot.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

						return true;
					}
				}
				return false;
			}
		});

		//Set the editor action for the quantity which either confirms
		//the quantity or closes the keyboard depending on the settings
		editQty = (EditText) findViewById(R.id.edit_qty);
		// Done or Next, or an Enter or Tab key event in any action, counts as submitting the
		// quantity. Unlike the part field, key-up events also match.
		editQty.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
				boolean matched = false;
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
					matched = true;
				}
				else if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_TAB)) {
					matched = true;
				}
				else
					matched = false;

				if (matched == true)
				{
					//Check to see quantity entered is numeric
					try
					{
						// Double.parseDouble rejects empty and non-numeric text, so a bad entry
						// keeps focus and nothing is posted; the return value only serves this
						// check.
						Double.parseDouble(exampleView.getText().toString());
					}
					catch (Exception ex)
					{
						exampleView.requestFocus();
						return true;
					}

					// With auto-confirm the count is posted at once through the private
					// confirmQty. Otherwise the keyboard is closed and the user must press the
					// confirm button.
					if (mAutoConfirm == true)
						confirmQty();
					else
					{
						//Close the keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editLot.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}

					return true;
				}
				return false;
			}
		});
		// Stops the quantity having more decimal places than the loaded part allows.
		editQty.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				String editText = s.toString();

				if (Stock != null)
				{
					//If the decimal place is found then check the number of decimal places
					if (editText.contains("."))
					{
						String txtQty = editText.substring(editText.indexOf(".") + 1);
						// Example with dp 2: typing "1.234" leaves "234" after the point, whose
						// length 3 exceeds 2, so the last character is removed giving "1.23". With
						// dp 0, "5." is kept but "5.1" becomes "5.".
						if (txtQty.length() > Stock.getDp())
						{
							// setText fires this watcher again, so a paste like "1.2345" with dp 2
							// is cut one character at a time, to "1.234" then "1.23". Moving the
							// cursor to the end keeps further typing appended.
							editQty.setText(editText.substring(0, editText.length() - 1));
							editQty.setSelection(editQty.getText().length());
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});

		editPallet.setOnKeyListener(new View.OnKeyListener() {
			// Same Enter and Tab rule as the bin field; every pallet submitted this way, even an
			// empty one, is sent to validatePallet.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				//If the enter or tab key is pressed...
				if ((keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_TAB) || (event.getAction() != KeyEvent.ACTION_DOWN) || mLoading)
				{
					//Ignore unspecified key events
					return false;
				}
				//If we have the correct event and we are not loading
				else
				{
					//Set to uppercase
					editPallet.setText(editPallet.getText().toString().toUpperCase());

					//Validate the pallet
					validatePallet();
					//Close the keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editPallet.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					return true;
				}
			}
		});

		//Set the show list
		if (mShowList == true)
			showRemaining("", true, "", 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_stock_take_input, menu);

		// Adding a part from the menu is hidden when amending is not allowed, and always in method
		// 1, where parts are added from the not-found prompt in getStock instead.
		if (mAllowAmendSnapshot == false || mMethod == 1)
			menu.findItem(R.id.menu_add_part).setVisible(false);

		if (mAllowUpdateCounts == false)
			menu.findItem(R.id.menu_update_counts).setVisible(false);

		if (mAllowDiscrepancies == false)
			menu.findItem(R.id.menu_discrepancies).setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_remain:
				// Opens the Remaining list (mode 0) with no bin filter; showCounted true means
				// only uncounted rows are listed.
				showRemaining("", true, "", 0);
				return true;
			case R.id.menu_discrepancies:
				// Mode 1 opens the Discrepancies list.
				showRemaining("", true, "", 1);
				return super.onOptionsItemSelected(item);
			case R.id.menu_filter:
				showFilter();
				return true;
			case R.id.menu_add_part:
				// Clearing mPart opens the snapshot screen with no part. Request code 2 brings the
				// result back to onActivityResult, which reloads any returned part.
				mPart = "";
				amendSnapshot(false, 2);
				return true;
			case R.id.menu_update_counts:
				updateCounts();
				return true;
			case android.R.id.home:
				// The batch number is returned to the calling screen before closing, the same as a
				// back press.
				getBatchCounted(RESULT_CANCELED);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed()
	{
		//Pass through the last batch counted to the main form.
		getBatchCounted(RESULT_CANCELED);
		finish();
	}

	/**
	 * Looks up feature 406 in the local database for the stock company; only a positive answer
	 * changes ExtraFields.
	 */
	private void getFeatures()
	{
		//Check for additional fields
		if (db.isFeatureActive(mStockCompany, 406))
			ExtraFields = true;
	}

	/**
	 * Runs on the shared t, so any later launcher's InterruptThread(t) call also interrupts this
	 * bin load.
	 */
	private void GetAllBins()
	{
		Common.InterruptThread(t);
		t = new Thread(null, getAllBins, "getAllBins");
		t.start();
	}

	private Runnable getAllBins = new Runnable() {
		@Override
		public void run()
		{
			WebService ws = new WebService();
			// mBins is replaced only when the service status is "0"; otherwise it stays empty.
			if (ws.checkStatus(mURL, mDSN).equals("0") == true)
			{
				mBins = ws.GetAllBins(mURL, mDSN, mStockCompany, mStockDepot);
			}
		}
	};

	private void GetStock38()
	{
		// Uses its own t1, so worker launchers calling InterruptThread(t) do not interrupt it.
		t1 = new Thread(null, getStock38, "GetStock38");
		t1.start();
	}

	private Runnable getStock38 = new Runnable() {
		@Override
		public void run()
		{
			//Set loading on to prevent duplicate queries
			mLoading = true;

			//Get the stock 38 setting
			//This is used for finding bins with like prefixes
			WebService ws = new WebService();
			// If the status check fails, mStock38 stays null.
			if (ws.checkStatus(mURL, mDSN).equals("0") == true)
			{
				//Get the systemcontrol value
				mStock38 = ws.SyscontrolGetValue(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "Stock", 38);
			}

			try {
				//Split the string into an array of length and num of bins
				String[] elements;
				// Example: a setting of "6,20" gives a prefix length of 6. A null or non-numeric
				// value throws inside this try and the length falls back to 4.
				elements = mStock38.split(",");
				//Numeric data will be first
				mPrefixLength = Integer.parseInt(elements[0]);
			} catch (Exception e) {
				//Default to 4 chars
				mPrefixLength = 4;
			}

			//Set loading off to permit further queries
			mLoading = false;
		}
	};

	/**
	 * A zero val is reported as RESULT_OK; any other value is passed through as the result code,
	 * as UpdateCounts does with 100. The batch number always travels as a string extra.
	 */
	private void getBatchCounted(int val)
	{
		//Return the batch back to the calling form
		Intent intent = new Intent();

		intent.putExtra("batch", String.valueOf(mBatch));

		if (val != 0) {
			setResult(val, intent);
		}
		else {
			setResult(RESULT_OK, intent);
		}
	}

	//Call the stock search screen
	private void openStockEnquiry()
	{
		// Opens the stock search screen for the source company and depot with the current part
		// text; the stocktake flag and source label are extras for that screen.
		Intent intent = new Intent(this, StockSearch.class);

		intent.putExtra("mURL", mURL);
		intent.putExtra("mDSN", mDSN);
		intent.putExtra("mCompany", mCompany);
		intent.putExtra("mDepot", mDepot);
		intent.putExtra("mUsernum", mUsernum);

		intent.putExtra("mPart", editPart.getText().toString());

		intent.putExtra("stocktake", true);
		intent.putExtra("source", "Stock Take");

		startActivity(intent);
	}

	//Log the start of the stock take
	public void startStockTake()
	{
		// The logging thread starts only when Common.InterruptThread(t) returns true; otherwise no
		// start entry is written.
		if (Common.InterruptThread(t) == true)
		{
			t = new Thread(null, StartStockTake, "Load");
			t.start();
		}
	}

	private Runnable StartStockTake = new Runnable() {
		@Override
		public void run()
		{
			WebService ws = new WebService();

			//Check web service status
			if (ws.checkStatus(mURL, mDSN).equals("0") == true)
			{
				//Get the company serial number
				int ser = db.getCompanySerial(mStockCompany);
				// When the local company serial is 1290, LogoffDowntime runs before the log entry
				// is written.
				if (ser == 1290)
				{
					//Process the 'Logoff Downtime' function
					ws.LogoffDowntime(mURL, mDSN, mStockCompany, mStockDepot, Common.getUsernum(), "");
				}

				//Write the log
				ws.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "Stock", 34, String.valueOf(mBatch), "Stock take started via Android");
			}
		}
	};

	/**
	 * Stores the filter, part and showCounted choice on the activity, because the dialog reads
	 * them back through getBin, getPart and getShowRemain. "Show All" is the first spinner entry
	 * in the filter dialog and means no bin filter.
	 */
	private void showRemaining(String panel, boolean showCounted, String part, int mode)
	{
		//"Show All" means no bin filter
		if (panel.equals("Show All"))
			panel = "";
		Bin = panel;

		mPart = part;

		//By default barcode qty will be 1
		double barcodeQty = 1;

		//If we have a part then use its barcode qty
		if (!part.equals(""))
		{
			// A non-empty part requires Stock to be loaded. Its barcode quantity is passed to the
			// dialog, which stamps it on every listed row.
			barcodeQty = Stock.getBarcodeQty();
		}

		ShowRemain = showCounted;

		//Show the dialog class
		DialogShowRemaining.newInstance(mode, mMethod, barcodeQty).show(getFragmentManager(), "dialog");
	}

	private void showFilter()
	{
		//Show the filter dialog class
		DialogShowFilter.newInstance().show(getFragmentManager(), "dialog");
	}

	//If this mode is equal to zero then it displays the outstanding items
	//otherwise it shows discrepancies
	public static class DialogShowRemaining extends DialogFragment {
		/**
		 * Lists stbatch rows of the batch in a dialog: mode 0 shows the remaining rows, mode 1 the
		 * rows whose count differs from the expected quantity. The rows are loaded on a background
		 * thread, and tapping one passes it to the activity's setStock.
		 */
		Context mContext;
		Thread t;
		ProgressBar progressBar1;
		AlertDialog dialog;
		ArrayList<StructStock> StructStock;
		boolean ShowCounted;
		CheckBox checkShowAll;
		StructStock Stock;
		private StockTakeRemainItemAdapter aa;
		/**
		 * These are static, so the latest newInstance call sets them for every instance; the
		 * arguments bundle carries nothing.
		 */
		static int mode, mMethod;
		static double BarcodeQty = 1;
		/**
		 * Bin prefix of the first uncounted row in the Remaining list. While FoundCurrentPrefix is
		 * true, rows with sttake_flag 1 outside this prefix cannot be chosen.
		 */
		String CurrentPrefix = "";
		boolean FoundCurrentPrefix = false;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mContext = activity;
		}

		static DialogShowRemaining newInstance(int mode, int method, double barQty) {
			DialogShowRemaining f = new DialogShowRemaining();
			//Store the mode
			DialogShowRemaining.mode = mode;
			DialogShowRemaining.mMethod = method;
			DialogShowRemaining.BarcodeQty = barQty;
			// Pass through any arguments.
			Bundle args = new Bundle();

			f.setArguments(args);

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

			//Inflate the dialog
			LayoutInflater inflater = LayoutInflater.from(mContext);
			final View view = inflater.inflate(R.layout.activity_stock_take_remain, null);

			// The Show All checkbox is only offered in mode 0. Discrepancy mode always lists
			// counted rows, and its query already excludes uncounted ones.
			LinearLayout layoutShowAll = (LinearLayout) view.findViewById(R.id.layout_show_all);

			if (mode == 0)
			{
				builder.setTitle("Remaining");
				layoutShowAll.setVisibility(View.VISIBLE);
			}
			else
			{
				builder.setTitle("Discrepancies");
				layoutShowAll.setVisibility(View.GONE);
				ShowCounted = true;
			}

			//Set the cancel button to allow the user to exit the activity
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			builder.setView(view);

			checkShowAll = (CheckBox) view.findViewById(R.id.check_show_all);
			progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);

			//Add a change handler to ensure we reload the list
			checkShowAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if (isChecked == true)
						ShowCounted = true;
					else
						ShowCounted = false;

					//Get the preferences
					loadPreferences();

					//Load the list
					ListThread();
				}
			});

			//This will be true if the batch has been recounted and therefore needs to show all
			if (((StockTakeInput) mContext).getRecount() > 0)
				ShowCounted = true;

			//Load the list
			ListThread();

			// Create the AlertDialog object and return it
			return builder.create();
		}

		@Override
		public void onStart() {
			super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
			// getDialog() returns the dialog only once super.onStart has shown it; LoadList and
			// loadPreferences both depend on this field.
			dialog = (AlertDialog) getDialog();

			// Only mode 0 without a recount takes its choice from the activity, and it inverts it:
			// getShowRemain() true leaves ShowCounted false, which lists uncounted rows only.
			if (mode == 0 && ((StockTakeInput) mContext).getRecount() == 0)
				ShowCounted = !((StockTakeInput) mContext).getShowRemain();

			//Get the preferences
			loadPreferences();
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		private void ListThread()
		{
			Thread t = new Thread(null, LoadList, "Listen");
			t.start();
		}

		/**
		 * Builds and runs the list query off the UI thread, turns each returned row into a
		 * StructStock, then applies the results on the UI thread through LoadList.
		 */
		private Runnable LoadList = new Runnable() {
			public void run() {

				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar1.setVisibility(View.VISIBLE);
					}
				});

				String mBin = ((StockTakeInput) mContext).getBin();

				StructStock = new ArrayList<StructStock>();

				WebService ws = new WebService();
				if (ws.checkStatus(((StockTakeInput) mContext).getURL(), ((StockTakeInput) mContext).getDSN()).equals("0") == true)
				{
					//Initialise variables
					String SQL = "SELECT stbatch.bin,stbatch.part,stock.desc1,stbatch.sttake_qty,stock.wines_flag,stock.dp,stock.uoi,stbatch.lot,stock.duoi, stbatch.sttake_counted, stock.stock_type, stock.flag_serial, stock.main_mpn,stbatch.stbatchid,stock.qty_pallet, TO_CHAR(stbatch.date_expire, 'dd/mm/yyyy') AS date_expire";

					// The pallet_ref and sttake_notes columns are always present, as real columns
					// or empty literals, so GetNode finds them on every server build.
					if (mMethod == 1)
						SQL += ", pallet_ref";
					else
						SQL += ", '' AS pallet_ref";

					if (Common.getBuildVersion() > 187.002)
						SQL += ", stbatch.sttake_notes";
					else
						SQL += ", '' AS sttake_notes";

					// Mode 1 adds a movement column. When Stock setting 79 is empty it is 0; when
					// it casts to true it is the sum of sthist quantities for the row between its
					// snapshot date and its counted date, excluding NSU transactions; otherwise 0.
					if (mode == 1)
					{
						SQL += ", CASE WHEN syscontrolgetvalue(stbatch.company, " + Common.getUsernum() + ", stbatch.depot, 'Stock', 79) = '' THEN 0 ";
						SQL += "WHEN syscontrolgetvalue(stbatch.company, " + Common.getUsernum() + ", stbatch.depot, 'Stock', 79)::boolean THEN ";
						SQL += "COALESCE((SELECT COALESCE(SUM(sthist.qty),0.0) AS movement ";
						SQL += "FROM sthist WHERE sys_date > stbatch.sttake_snapshot_date AND sys_date < sttake_counted_date AND stbatchid = stbatch.stbatchid ";
						SQL += "AND company = stbatch.company AND depot = stbatch.depot AND tran_type NOT ILIKE '%NSU%' ";
						SQL += "GROUP BY stbatchid), 0.000000) ";
						SQL += "ELSE 0 END ";
						SQL += "AS movement";
					}
					else
						SQL += ", 0 AS movement";

					// sttake_flag is read only on builds 157.004 and later or from 156.014 up to
					// 157.001; other builds get 0, so every row behaves as flag 0.
					if (Common.getBuildVersion() >= 157.004)
						SQL += ", sttake_flag";
					else if (Common.getBuildVersion() >= 156.014 && Common.getBuildVersion() < 157.001)
						SQL += ", sttake_flag";
					else
						SQL += ", 0 AS sttake_flag";

					SQL += " FROM stbatch";
					SQL += " INNER JOIN stock ON stbatch.stockid=stock.stockid";
					SQL += " WHERE stbatch.company=" + ((StockTakeInput) mContext).getStockCompany() + " AND stbatch.depot='" + ((StockTakeInput) mContext).getStockDepot() + "' AND sttake_batch=" + ((StockTakeInput) mContext).getBatch();

					// A recount lists only rows of that recount.
					if (((StockTakeInput) mContext).getRecount() > 0)
						SQL += " AND stbatch.sttake_recount = " + ((StockTakeInput) mContext).getRecount();

					if (!((StockTakeInput) mContext).getPart().equals(""))
						SQL = SQL + " AND stbatch.part=" + Common.DBStr(((StockTakeInput) mContext).getPart());

					if (!mBin.equals(""))
						SQL = SQL.concat(" AND stbatch.bin=" + Common.DBStr(mBin));

					// Without ShowCounted only rows whose counted value is still 99999999 are
					// listed, the value the code treats as uncounted.
					if (ShowCounted == false)
						SQL = SQL.concat(" AND stbatch.sttake_counted=99999999");

					if (mode == 1)
					{
						SQL = SQL.concat(" AND stbatch.sttake_counted <> 99999999");
					}

					// The order by flag, then bin, then pallet in method 1, then part, is what the
					// prefix grouping and the count-in-order rule below rely on.
					SQL = SQL.concat(" ORDER BY sttake_flag, stbatch.bin");

					if (mMethod == 1)
						SQL += ", stbatch.pallet_ref";

					SQL = SQL + ", stbatch.part";

					Double Qty;
					Double Counted;
					String BinPrefix = "";
					String prevPrefix = "";
					int flagCounted;

					CurrentPrefix = "";
					FoundCurrentPrefix = false;

					boolean continueCount = true;

					int prefixLength = ((StockTakeInput) mContext).mPrefixLength;

					NodeList nl = ws.runSQL(((StockTakeInput) mContext).getURL(), ((StockTakeInput) mContext).getDSN(), SQL);
					for (int i = 0; i < nl.getLength(); i++) {
						Node node = nl.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {

							Element fstElmnt = (Element) node;

							//Get fields
							flagCounted = Integer.parseInt(ws.GetNode(fstElmnt, "sttake_flag"));
							// Flag values from 10 up are reduced by 10 for the checks in this
							// loop, so 11 behaves as 1. The record keeps the raw value, and the
							// click handler tests that raw value.
							if (flagCounted > 9)
								flagCounted = flagCounted - 10;

							StructStock record = new StructStock();

							record.setBin(ws.GetNode(fstElmnt, "bin"));
							record.setPart(ws.GetNode(fstElmnt, "part"));
							record.setDesc1(ws.GetNode(fstElmnt, "desc1"));
							record.setMPN(ws.GetNode(fstElmnt, "main_mpn"));
							record.setStbatchid(Integer.parseInt(ws.GetNode(fstElmnt, "stbatchid")));

							Qty = Common.ToDouble(ws.GetNode(fstElmnt, "sttake_qty"));
							// In discrepancy mode the expected quantity becomes snapshot plus
							// movement. Example: sttake_qty 10 with movement -2 expects 8.
							if (mode == 1)
								Qty += Common.ToDouble(ws.GetNode(fstElmnt, "movement"));

							Counted = Common.ToDouble(ws.GetNode(fstElmnt, "sttake_counted"));

							record.setWinesFlag(Integer.parseInt(ws.GetNode(fstElmnt, "wines_flag")));
							record.setDp(Integer.parseInt(ws.GetNode(fstElmnt, "dp")));
							record.setDuoi(ws.GetNode(fstElmnt, "duoi"));
							record.setUoi(Integer.parseInt(ws.GetNode(fstElmnt, "uoi")));
							record.setQty(Qty);
							record.setLot(ws.GetNode(fstElmnt, "lot"));
							record.setDateExpire(ws.GetNode(fstElmnt, "date_expire"));
							record.setQtyCounted(Counted);
							record.setDp(Integer.parseInt(ws.GetNode(fstElmnt, "dp")));
							record.setBarcodeQty(BarcodeQty);

							record.setSttakeFlag(Integer.parseInt(ws.GetNode(fstElmnt, "sttake_flag")));
							record.setPalletRef(ws.GetNode(fstElmnt, "pallet_ref"));

							record.setStockType(Integer.parseInt(ws.GetNode(fstElmnt, "stock_type")));
							record.setFlagSerial(Integer.parseInt(ws.GetNode(fstElmnt, "flag_serial")));

							record.setPalletQty(Double.parseDouble(ws.GetNode(fstElmnt, "qty_pallet")));

							record.setCountNotes(ws.GetNode(fstElmnt, "sttake_notes"));

							// Once a flag-0 row that is still uncounted is met, continueCount
							// stays false, and every later flag-1 row is skipped. Because rows are
							// sorted by flag, flag-1 rows appear only when every flag-0 row has
							// been counted.
							if (continueCount == true)
							{
								if (flagCounted == 0 && Counted == 99999999)
									continueCount = false;
							}

							//Set the bin prefix
							if ((record.getBin().length() >= prefixLength) && (prefixLength > 0))
								BinPrefix = record.getBin().substring(0, prefixLength);
							else
								BinPrefix = "";

							if (flagCounted == 1 && continueCount == false)
							{
								//Skip this record
							}
							else
							{
								if (mode == 1)
								{	//Discrepancy check
									// Double.equals compares exact values, so a row expecting 8
									// and counted at 8.0 is left out of the list.
									if (Qty.equals(Counted) == false)
									{
										//Has this part been done? If so do not add it
										if (((StockTakeInput) mContext).CheckedDiscrepancies.contains(record.getStbatchid()) == false)
										{
											// Only the first row of each run of equal prefixes
											// carries the prefix; later rows in the run keep none.
											if (prevPrefix.equals(BinPrefix) == false)
												record.setBinPrefix(BinPrefix);
											prevPrefix = BinPrefix;

											StructStock.add(record);
										}
									}
								}
								else //Remaining
								{
									if (prevPrefix.equals(BinPrefix) == false)
										record.setBinPrefix(BinPrefix);

									//Remember the prefix of the first uncounted record
									if (FoundCurrentPrefix == false)
									{
										// Only the first uncounted row seen sets CurrentPrefix,
										// and FoundCurrentPrefix stops later rows from changing
										// it.
										if (Counted == 99999999)
										{
											CurrentPrefix = BinPrefix;
											FoundCurrentPrefix = true;
										}
									}

									prevPrefix = BinPrefix;

									StructStock.add(record);
								}
							}
						}
					}
				}

				// The list adapter and progress bar belong to the UI, so the results are handed to
				// the UI thread.
				if (mContext != null)
				{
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
		 * Replaces the adapter on every reload; it reads dialog, so it must run after onStart.
		 */
		private void LoadList()
		{
			// My ArrayAdapter - which adds elements into the list
			aa = new StockTakeRemainItemAdapter(mContext, R.layout.listview_remain_row, StructStock, ShowCounted, mMethod, mode);

			// Find your ListView
			ListView lv = (ListView) dialog.findViewById(R.id.listview_remain);

			// Set the empty text for the list
			lv.setEmptyView(dialog.findViewById(R.id.empty_list_item));

			//Apply the adapter to the list view
			lv.setAdapter(aa);

			//Set the on click listener for the list
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// The bin prefix is recalculated here with the activity's current prefix
					// length, not taken from the row's stored prefix.
					Stock = StructStock.get(position);

					//Set the bin prefix from the selected record
					int m_PrefixLength = ((StockTakeInput) mContext).mPrefixLength;

					String binPrefix = "";
					// Example: with CurrentPrefix "A01-", tapping a flag-1 row in bin "B02-07"
					// shows the toast and keeps the dialog open; flag-0 rows are never blocked.
					if ((Stock.getBin().length() >= m_PrefixLength) && (m_PrefixLength > 0))
						binPrefix = Stock.getBin().substring(0, m_PrefixLength);
					else
						binPrefix = "";

					//If we have found the current prefix then force the user to count within it
					if (FoundCurrentPrefix == true && (Stock.getSttakeFlag() == 1) && (!binPrefix.equals(CurrentPrefix)))
						Toast.makeText(mContext, "Bin locations must be counted in order", Toast.LENGTH_LONG).show();
					else
					{
						// Discrepancy mode asks setStock to show the already counted quantity,
						// which it does only when discrepancy checking is on.
						if (mode == 1)
							((StockTakeInput) mContext).setStock(Stock, true);
						else
							((StockTakeInput) mContext).setStock(Stock, false);

						dialog.dismiss();
					}
				}
			});
		}

		/**
		 * A null set, when the list preference was never saved, shows every column. Otherwise a
		 * column is hidden when its key is missing: GONE removes prefix and MPN, INVISIBLE keeps
		 * the space for bin, part and description.
		 */
		private void loadPreferences()
		{
			//Get the preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

			// Getting a StringSet
			Set<String> listSettings = null;
			listSettings = prefs.getStringSet("list_stock_take", null);

			//Set the columns
			TextView tv; //Bin Prefix
			tv = (TextView) dialog.findViewById(R.id.txt_bin_prefix);
			if (tv != null)
			{
				if (listSettings != null && listSettings.contains("bin_prefix") == false)
					tv.setVisibility(View.GONE);
				else
					tv.setVisibility(View.VISIBLE);
			}
			tv = (TextView) dialog.findViewById(R.id.txt_bin);
			if (tv != null)
			{
				if (listSettings != null && listSettings.contains("bin") == false)
					tv.setVisibility(View.INVISIBLE);
				else
					tv.setVisibility(View.VISIBLE);
			}
			tv = (TextView) dialog.findViewById(R.id.txt_part);
			if (tv != null)
			{
				if (listSettings != null && listSettings.contains("part") == false)
					tv.setVisibility(View.INVISIBLE);
				else
					tv.setVisibility(View.VISIBLE);
			}
			tv = (TextView) dialog.findViewById(R.id.txt_mpn);
			if (tv != null)
			{
				if (listSettings != null && listSettings.contains("mpn") == false)
					tv.setVisibility(View.GONE);
				else
					tv.setVisibility(View.VISIBLE);
			}
			tv = (TextView) dialog.findViewById(R.id.txt_description);
			if (tv != null)
			{
				if (listSettings != null && listSettings.contains("description") == false)
					tv.setVisibility(View.INVISIBLE);
				else
					tv.setVisibility(View.VISIBLE);
			}
			tv = (TextView) dialog.findViewById(R.id.txt_qty);
			if (tv != null)
			{
				// The quantity column can only be hidden in mode 0; in discrepancy mode it always
				// shows.
				if (mode == 0 && listSettings != null && listSettings.contains("qty") == false)
					tv.setVisibility(View.INVISIBLE);
				else
					tv.setVisibility(View.VISIBLE);
			}
			tv = (TextView) dialog.findViewById(R.id.txt_counted);
			if (tv != null)
			{
				// The counted column follows ShowCounted rather than the saved preference.
				if (ShowCounted == false)
					tv.setVisibility(View.INVISIBLE);
				else
					tv.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Lets the user pick one bin of the batch, or "Show All", and whether to show only uncounted
	 * rows, then reopens the Remaining list through showRemaining.
	 */
	public static class DialogShowFilter extends DialogFragment {
		Context mContext;
		Thread t;
		ProgressBar progressBar1;
		AlertDialog dialog;
		ArrayList<StructStock> StructStock;

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			mContext = (Context) context;
		}

		static DialogShowFilter newInstance() {
			DialogShowFilter f = new DialogShowFilter();

			// Pass through any arguments.
			Bundle args = new Bundle();

			f.setArguments(args);

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

			//Inflate the dialog
			LayoutInflater inflater = LayoutInflater.from(mContext);
			final View view = inflater.inflate(R.layout.dialog_stock_take_filter, null);

			final Spinner spinBin = (Spinner) view.findViewById(R.id.spinner_bin);
			final CheckBox checkShowRemain = (CheckBox) view.findViewById(R.id.check_show_all);

			builder.setTitle("Filter");

			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					//Store the values selected and return them to the main screen
					((StockTakeInput) mContext).showRemaining(spinBin.getSelectedItem().toString(), checkShowRemain.isChecked(), "", 0);

					dialog.cancel();
				}
			});

			//Set the cancel button to allow the user to exit the activity
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			builder.setView(view);

			progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);

			//Load the dialog bin list
			GetBinsThread();

			// Create the AlertDialog object and return it
			return builder.create();
		}

		@Override
		public void onStart() {
			super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
			// populateBins runs later on the UI thread and reads dialog, so it must be assigned
			// here.
			dialog = (AlertDialog) getDialog();
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		private void GetBinsThread()
		{
			Thread t = new Thread(null, GetBins, "Listen");
			t.start();
		}

		private Runnable GetBins = new Runnable() {
			public void run() {

				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar1.setVisibility(View.VISIBLE);
					}
				});

				// The bin list starts empty, so a failed status check still shows a spinner
				// holding only "Show All".
				StructStock = new ArrayList<StructStock>();
				//Read in the bin records
				WebService ws = new WebService();
				if (ws.checkStatus(((StockTakeInput) mContext).getURL(), ((StockTakeInput) mContext).getDSN()).equals("0") == true)
				{
					// Distinct bins of this batch, limited to the recount when one is active, in
					// bin order.
					String SQL = "SELECT DISTINCT(stbatch.bin) FROM stbatch INNER JOIN stock ON stbatch.stockid=stock.stockid WHERE stbatch.company=" + ((StockTakeInput) mContext).getStockCompany() + " AND stbatch.depot='" + ((StockTakeInput) mContext).getStockDepot() + "' AND sttake_batch=" + ((StockTakeInput) mContext).getBatch();
					if (((StockTakeInput) mContext).getRecount() > 0)
						SQL = SQL + " AND stbatch.sttake_recount = " + ((StockTakeInput) mContext).getRecount();
					SQL = SQL + " ORDER BY stbatch.bin;";

					NodeList nl = ws.runSQL(((StockTakeInput) mContext).getURL(), ((StockTakeInput) mContext).getDSN(), SQL);
					for (int i = 0; i < nl.getLength(); i++) {
						Node node = nl.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element fstElmnt = (Element) node;
							StructStock record = new StructStock();
							record.setBin(ws.GetNode(fstElmnt, "bin"));
							StructStock.add(record);
						}
					}
				}

				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						populateBins();
						progressBar1.setVisibility(View.INVISIBLE);
					}
				});
			}
		};

		private void populateBins()
		{
			ArrayList<String> spinnerArray = new ArrayList<String>();
			// "Show All" is always position 0, ahead of the batch bins.
			spinnerArray.add("Show All");

			for (StructStock record : StructStock)
			{
				spinnerArray.add(record.getBin());
			}

			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, spinnerArray);

			Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner_bin);
			spinner.setAdapter(spinnerArrayAdapter);

			String selectedBin = ((StockTakeInput) mContext).getBin();
			// The current filter bin is preselected; with no filter the spinner stays on "Show
			// All".
			if (!selectedBin.equals(""))
				spinner.setSelection(spinnerArrayAdapter.getPosition(selectedBin));

			boolean all = ((StockTakeInput) mContext).getShowRemain();

			CheckBox checkShowRemain = (CheckBox) dialog.findViewById(R.id.check_show_all);
			// The checkbox mirrors the last showCounted choice stored on the activity.
			checkShowRemain.setChecked(all);
		}
	}

	/**
	 * Sets the part text and the bin and lot that showRecord should place on screen, then starts
	 * the normal part lookup.
	 */
	public void setPart(String part, String bin, String lot)
	{
		editPart.setText(part);
		selectedBin = bin;
		selectedLot = lot;

		getStock();
	}

	public void setStock(StructStock selectedStock, boolean discrepancy)
	{
		// mLoading covers the field updates so the focus listeners do not start lookups of their
		// own.
		mLoading = true;

		Stock = selectedStock;
		selectedBin = Stock.getBin();
		// In method 1 serial-tracked stock keeps the current selectedLot, because the serials are
		// chosen later in the serial number dialog.
		if ((mMethod != 1) || (Stock.getFlagSerial() != 1))
		{
			selectedLot = Stock.getLot();
		}

		//Set the screen fields
		setFieldsEnabled(true);
		// The counted quantity is shown only for a discrepancy row while discrepancy checking is
		// on.
		showRecord(true, discrepancy == true && mDiscrepancyChecking == true);
		mLoading = false;
	}

	public void showSoftKeyboard() {
		try {
			// If no view has focus, getCurrentFocus() is null; the exception is caught and logged.
			InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.toggleSoftInputFromWindow(
					this.getCurrentFocus().getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		} catch (Exception e) {
			Common.WriteLog(e, null);
		}
	}

	public void Scan(View arg0)
	{
		try {
			// Asks the ZXing scanner app for a scan and waits for request code 0. Without that
			// app, startActivityForResult throws and the toast is shown.
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			intent.setPackage("com.google.zxing.client.android");
			intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
			intent.putExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,QR_CODE");

			//Use the front camera for scanning if set
			if (mUseFrontCamera == true)
				intent.putExtra("SCAN_CAMERA_ID", 1);

			startActivityForResult(intent, 0);
		} catch (Exception e) {
			Toast.makeText(this, "Barcode scanner not installed", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 0 comes from Scan, 2 from the snapshot screen opened by the menu or the
		// not-found prompt, 3 from the snapshot screen opened by addBin.
		if (requestCode == 0)
		{
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				// A scan goes through the same group-separator check as typed input before the
				// lookup.
				editPart.setText(contents);

				//Test to see if gs128 barcode
				if (contents.contains(String.valueOf((char) 29)))
				{
					try
					{
						GS128Barcode barcode = new GS128Barcode(contents, (char) 29);
						editPart.setText(barcode.getGTIN());
					}
					catch (Exception e) {
						Common.WriteLog(e, null);
					}
				}

				getStock();
			}
		}
		else if (requestCode == 2) {

			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				int batch = intent.getIntExtra("batch", 0);
				String part = intent.getStringExtra("part");
				String bin = intent.getStringExtra("bin");
				String pallet = intent.getStringExtra("pallet");

				// A batch of 0 means the snapshot screen added nothing, so the screen is reset.
				if (batch != 0)
				{
					// While mLoading is set, writing the fields and moving focus cannot trigger
					// the focus listener's lookup; getStock is then started once, explicitly.
					mLoading = true;

					//Update the part field
					editPart.setText(part);
					//Update the bin if modifying a record by bin and pallet
					if (mMethod == 1)
					{
						editBin.setText(bin);
						editPallet.setText(pallet);
					}
					//Refresh the part record
					editPart.requestFocus();

					mLoading = false;

					getStock();
				}
				else
					clearScreen(true);
			}
		}
		else if (requestCode == 3) {

			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				int batch = intent.getIntExtra("batch", 0);
				String part = intent.getStringExtra("part");
				String bin = intent.getStringExtra("bin");
				String lot = intent.getStringExtra("lot");

				if (batch != 0)
				{
					mLoading = true;
					//Update the part field
					editPart.setText(part);

					// Request code 3 is only reached from addBin, so Stock is loaded. For the same
					// part the current record stays, the returned bin and lot are filled in and
					// focus goes to the quantity; a different part is looked up again.
					if (part.equals(Stock.getPart()))
					{
						//Update the description if the part is the same as the current record
						TextView txtDesc1 = (TextView) findViewById(R.id.txt_desc1);
						TextView txtDesc2 = (TextView) findViewById(R.id.txt_desc2);
						TextView txtDesc3 = (TextView) findViewById(R.id.txt_desc3);
						TextView txtDesc4 = (TextView) findViewById(R.id.txt_desc4);
						TextView txtDesc5 = (TextView) findViewById(R.id.txt_desc5);
						TextView txtDuoi = (TextView) findViewById(R.id.txt_duoi);

						txtDesc1.setText(Stock.getDesc1());
						txtDesc2.setText(Stock.getDesc2());
						txtDesc3.setText(Stock.getDesc3());
						txtDesc4.setText(Stock.getDesc4());
						txtDesc5.setText(Stock.getDesc5());
						txtDuoi.setText(Stock.getUoi() + "/" + Stock.getDuoi());

						editBin.setText(bin);
						editLot.setText(lot);

						editQty.requestFocus();

						mLoading = false;
					}
					else
					{
						//Refresh the part record
						editPart.requestFocus();
						mLoading = false;

						getStock();
					}
				}
				else
					clearScreen(true);
			}
		}
	}

	/**
	 * Puts the Stock record on screen. editQuantity allows the multi-bin redirect and moves focus;
	 * updateCounted also shows the quantity already counted.
	 */
	private void showRecord(boolean editQuantity, boolean updateCounted)
	{
		EditText editPart = (EditText) findViewById(R.id.edit_part);
		TextView txtDesc1 = (TextView) findViewById(R.id.txt_desc1);
		TextView txtDesc2 = (TextView) findViewById(R.id.txt_desc2);
		TextView txtDesc3 = (TextView) findViewById(R.id.txt_desc3);
		TextView txtDesc4 = (TextView) findViewById(R.id.txt_desc4);
		TextView txtDesc5 = (TextView) findViewById(R.id.txt_desc5);
		TextView txtDuoi = (TextView) findViewById(R.id.txt_duoi);
		TextView txtLot = (TextView) findViewById(R.id.txt_lot);
		TextView txtBin = (TextView) findViewById(R.id.txt_bin);
		TextView txtBarQty = (TextView) findViewById(R.id.txt_barqty);

		editPart.setText(Stock.getPart());

		//If there is more than one record and no bin has been selected, then show the list
		//so the user can choose one, unless this is by bin
		if (batchCount > 1 && selectedBin.equals("") && editQuantity == true && mMethod != 1)
		{
			Toast.makeText(getBaseContext(), "Multiple bins found - manual entry required", Toast.LENGTH_LONG).show();
			showRemaining("", true, editPart.getText().toString(), 0);
		}
		else
		{
			txtDesc1.setText(Stock.getDesc1());
			txtDesc2.setText(Stock.getDesc2());
			txtDesc3.setText(Stock.getDesc3());
			txtDesc4.setText(Stock.getDesc4());
			txtDesc5.setText(Stock.getDesc5());
			txtDuoi.setText(Stock.getUoi() + "/" + Stock.getDuoi());

			// Example: a barcode quantity of 12 shows "Barcode Qty: 12.00"; a quantity of exactly
			// 1 hides the label.
			if (Stock.getBarcodeQty() != 1.00)
			{
				DecimalFormat df = new DecimalFormat("#0.00");
				txtBarQty.setText("Barcode Qty: " + df.format(Stock.getBarcodeQty()));
				txtBarQty.setVisibility(View.VISIBLE);
			}
			else
				txtBarQty.setVisibility(View.GONE);

			if (mMethod == 1)
				editPallet.setText(Stock.getPalletRef());

			//Stock type 0: General, 1: Serial Numbers, 2: Pallets
			switch (Stock.getStockType())
			{
				// For general stock the part and row fix the bin and lot, so only the quantity is
				// editable. In method 1 the bin stays editable, because it was entered first.
				case 0:
					editBin.setText(Stock.getBin());
					editLot.setText(Stock.getLot());
					if (mMethod != 1)
					{
						//Disable the bin fields as the part number identifies the record
						txtBin.setEnabled(false);
						editBin.setEnabled(false);
					}
					txtLot.setEnabled(false);
					editLot.setEnabled(false);

					//Enable qty and confirm button
					editQty.setEnabled(true);
					btnConfirm.setEnabled(true);
					break;
				case 1:
					// Serial-tracked stock counted by bin takes its serials from the dialog later,
					// so the lot field is locked and the quantity opened.
					if (Stock.getFlagSerial() == 1)
					{
						txtLot.setText("Serial Number");
						if (mMethod == 1)
						{
							editLot.setEnabled(false);
							editQty.setEnabled(true);
							btnConfirm.setEnabled(true);
						}
					}
					else
					{
						txtLot.setText("Lot");
						if (mMethod == 1)
							editLot.setEnabled(true);
					}
					break;
				// Pallet stock keeps the row's lot but lets the bin be changed; validateBin then
				// checks or adds the new bin.
				case 2:
					editLot.setText(Stock.getLot());

					//Disable the lot field
					txtLot.setEnabled(false);
					editLot.setEnabled(false);

					//Enable the bin to be changed
					txtBin.setEnabled(true);
					editBin.setEnabled(true);

					editQty.setEnabled(true);
					btnConfirm.setEnabled(true);
					break;
				default:
					// Any other stock type resets the whole screen.
					clearScreen(true);
					break;
			}

			//Set the notes if they exist
			if (Stock.getCountNotes().equals("") == false)
			{
				txtNotes.setVisibility(View.VISIBLE);
				txtNotes.setText(Stock.getCountNotes());
			}
			else
				txtNotes.setVisibility(View.GONE);

			//If the bin has been selected
			if (!selectedBin.equals(""))
			{
				// A preselected bin or lot overrides what the stock type cases wrote.
				editBin.setText(selectedBin);
			}
			if (!selectedLot.equals(""))
			{
				editLot.setText(selectedLot);
			}

			if (updateCounted == true)
			{
				//Set the format dp based on the Stock.getDp()
				String nodp = "#0";
				String addpoint = "#0.";
				// Example: dp 3 builds the pattern "#0.000", while dp 0 keeps "#0". The stored
				// counted value goes through Common.setQty before it is formatted.
				if (Stock.getDp() > 0)
				{
					//Add a zero to the string for every dp after the decimal point
					for (int i = 0; i < Stock.getDp(); i++)
					{
						addpoint = addpoint + "0";
					}
					nodp = addpoint;
				}

				DecimalFormat df = new DecimalFormat(nodp);

				txtCounted.setVisibility(View.VISIBLE);
				txtCountedQty.setVisibility(View.VISIBLE);
				txtCountedQty.setText(String.valueOf(df.format(Common.setQty(Stock.getQtyCounted(), Stock.getWinesFlag(), Stock.getUoi(), Stock.getDp()))));
			}
			else
			{
				txtCounted.setVisibility(View.GONE);
				txtCountedQty.setVisibility(View.GONE);
				txtCountedQty.setText("");
			}

			//Set focus to the correct screen field
			if (editQuantity == true)
				setFocus();

			//If the stock type is 2 and only one bin is found then use that bin
			if (Stock.getStockType() == 2 && batchCount == 1 && editBin.getText().toString().equals(""))
			{
				editBin.setText(Stock.getBin());

				//Validate the bin given the user is not allowed to change anything here
				if (!editBin.getText().toString().equals(""))
				{
					validateBin();
				}
			}

			// Each preselection applies to one record only.
			selectedBin = "";
			selectedLot = "";

			// The quantity is always blank for the new record.
			editQty.setText("");

			focusDisabled = false;
		}
	}

	private void setFocus()
	{
		//Get the field to focus on with priority given to
		//the bin, pallet, part, lot and then the qty field.
		if (mMethod == 1)
		{
			// By-bin order: empty bin first, then the pallet only if it is usable and both pallet
			// and part are empty, then the part, then a visible and enabled lot, and finally the
			// quantity with the keyboard forced open.
			if (editBin.getText().toString().equals(""))
				editBin.requestFocus();
			else if (editPallet.isEnabled() && (editPallet.getVisibility() == View.VISIBLE) && editPallet.getText().toString().equals("") && editPart.getText().toString().equals(""))
				editPallet.requestFocus();
			else if (editPart.isEnabled() && editPart.getText().toString().equals(""))
				editPart.requestFocus();
			else if (editLot.getVisibility() == View.VISIBLE && editLot.isEnabled() && editLot.getText().toString().equals(""))
				editLot.requestFocus();
			else
			{
				editQty.requestFocus();
				try {
					//Show the keyboard
					InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMgr.showSoftInput(editQty, InputMethodManager.SHOW_FORCED);
				} catch (Exception e) {
					Common.WriteLog(e, null);
				}
			}
		}
		else
		{
			// Part-first order checks only enabled bin and lot fields, so fields that showRecord
			// has locked are skipped.
			if (editPart.getText().toString().equals(""))
				editPart.requestFocus();
			else if (editBin.isEnabled() && editBin.getText().toString().equals(""))
				editBin.requestFocus();
			else if (editLot.isEnabled() && editLot.getText().toString().equals(""))
				editLot.requestFocus();
			else
			{
				editQty.requestFocus();
				try {
					//Show the keyboard
					InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMgr.showSoftInput(editQty, InputMethodManager.SHOW_FORCED);
				} catch (Exception e) {
					Common.WriteLog(e, null);
				}
			}
		}
	}

	/**
	 * Empties the record fields and disables everything except the entry field for the method.
	 * Stock, batchCount and the pallet field's visibility are left as they were.
	 */
	private void clearScreen(boolean part)
	{
		mPart = "";

		TextView txtDesc1 = (TextView) findViewById(R.id.txt_desc1);
		TextView txtDesc2 = (TextView) findViewById(R.id.txt_desc2);
		TextView txtDesc3 = (TextView) findViewById(R.id.txt_desc3);
		TextView txtDesc4 = (TextView) findViewById(R.id.txt_desc4);
		TextView txtDesc5 = (TextView) findViewById(R.id.txt_desc5);
		TextView txtDuoi = (TextView) findViewById(R.id.txt_duoi);
		EditText editPart = (EditText) findViewById(R.id.edit_part);
		EditText editBin = (EditText) findViewById(R.id.edit_bin);
		EditText editLot = (EditText) findViewById(R.id.edit_lot);
		EditText editQty = (EditText) findViewById(R.id.edit_qty);
		TextView txtBarQty = (TextView) findViewById(R.id.txt_barqty);

		//Reset the screen
		txtDesc1.setText("");
		txtDesc2.setText("");
		txtDesc3.setText("");
		txtDesc4.setText("");
		txtDesc5.setText("");
		txtDuoi.setText("");
		editPart.setText("");
		editBin.setText("");
		editLot.setText("");
		editQty.setText("");
		editPallet.setText("");
		txtBarQty.setText("");

		// In method 1, part true moves focus to the bin, while false leaves focus where it is;
		// other methods always return focus to the part.
		if (mMethod == 1)
		{
			if (part == true)
				editBin.requestFocus();
		}
		else
			editPart.requestFocus();

		txtCounted.setVisibility(View.GONE);
		txtCountedQty.setText("");
		txtCountedQty.setVisibility(View.GONE);

		txtNotes.setText("");
		txtNotes.setVisibility(View.GONE);

		//Disable all fields
		setFieldsEnabled(false);
	}

	/**
	 * Method 1 toggles the part field and never the bin; other methods toggle the bin and never
	 * the part, so the field each method starts from always stays usable.
	 */
	private void setFieldsEnabled(boolean enabled)
	{
		//Enable the fields
		EditText editBin = (EditText) findViewById(R.id.edit_bin);
		EditText editLot = (EditText) findViewById(R.id.edit_lot);
		EditText editQty = (EditText) findViewById(R.id.edit_qty);
		Button btnConfirm = (Button) findViewById(R.id.btn_confirm);

		editLot.setEnabled(enabled);
		editQty.setEnabled(enabled);
		btnConfirm.setEnabled(enabled);

		btnStockEnquiry.setEnabled(enabled);

		editPallet.setEnabled(enabled);

		if (mMethod == 1)
			editPart.setEnabled(enabled);
		else
			editBin.setEnabled(enabled);
	}

	//If the bin is not part of the stock take
	//ask user whether they want to add the bin to this
	//batch or select another bin
	private void addBin()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Non-cancellable, so the user must choose Yes or No.
		builder.setTitle("Bin").setMessage("Bin not part of stock take. Add now?").setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//Make the bin part of this snapshot
					if (ExtraFields == true)
						amendSnapshot(false, 3);
					else
						insertBin();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					editBin.setText("");
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();

		alert.show();
	}

	//If pallet does not exist or has already been counted
	private void addPallet(final boolean transfer)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pallet");
		// transfer true means the pallet is in no batch, and Yes calls insertPallet. False means
		// it was already counted in another bin of this batch, and Yes only moves on to the part.
		if (transfer)
			builder.setMessage("Pallet not part of stock take. Add now?");
		else
			builder.setMessage("Pallet has already been counted in another bin. Continue?");
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//Add the pallet to this snapshot or move on to the part
				if (transfer)
					insertPallet();
				else
				{
					editPart.setEnabled(true);
					editPart.requestFocus();
				}
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				editPallet.setText("");

				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();

		alert.show();
	}

	//If the lot is not part of the stock take
	//ask user whether they want to add the lot to this batch
	private void addLot()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Yes calls insertLot with the current part, bin, pallet and lot; No clears the lot for
		// another entry.
		builder.setTitle("Lot").setMessage("Lot not part of stock take. Add now?").setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//Make the lot part of this snapshot
					insertLot();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					editLot.setText("");
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();

		alert.show();
	}

	//Ask the user to confirm the counted quantity before selecting the serial numbers
	private void confirmCountedQty()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Reached from confirmSerialQty when the entered quantity differs from the stock on hand;
		// Yes opens the serial selection.
		builder.setTitle("Confirm Qty").setMessage("Counted quantity is " + editQty.getText().toString() + ". Is this correct?").setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					selectLots();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					editQty.setText("");
					editQty.requestFocus();
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();

		alert.show();
	}

	private void getStock()
	{
		// An empty part is not looked up; the field just takes focus again.
		if (!editPart.getText().toString().equals(""))
		{
			Common.InterruptThread(t);
			t = new Thread(null, getStock, "getStock");
			t.start();
		}
		else
		{
			editPart.requestFocus();
		}
	}

	/**
	 * Looks up the entered code, first as a barcode and then as a part number, among the batch's
	 * stbatch rows. Shows the found row or, when none matches, offers to add the part to the
	 * snapshot or reports it missing.
	 */
	private Runnable getStock = new Runnable() {
		@Override
		public void run()
		{
			mLoading = true;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//Disable the fields while working
					setFieldsEnabled(false);

					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			WebService ws = new WebService();

			// Read on this background thread before any lookup; only method 1 also filters by bin
			// and pallet.
			String Part = editPart.getText().toString().toUpperCase();
			String Pallet = "";
			String Bin = "";
			if (mMethod == 1)
			{
				Bin = editBin.getText().toString().toUpperCase();
				Pallet = editPallet.getText().toString().toUpperCase();
			}

			//Set the default to the source company and depot
			int Company = mCompany;
			String Depot = mDepot;

			//Get the systemcontrol value 22 for the
			//company and depot
			String sysVal = ws.SyscontrolGetValue(mURL, mDSN, mCompany, mUsernum, mDepot, "Stock", 22);
			// Example: Stock setting 22 of "3,MAIN" looks barcodes up under company 3, depot MAIN.
			// A 0 in either place falls back to the stock company or depot, with the depot
			// compared after trimming. An empty setting keeps the source company and depot.
			if (!sysVal.equals(""))
			{
				//Split the string into an array using ,
				String[] ar;
				ar = sysVal.split(",");
				Company = Integer.valueOf(ar[0]);
				if (Company == 0)
					Company = mStockCompany;
				Depot = ar[1];
				if (Depot.trim().equals("0"))
					Depot = mStockDepot;
			}

			//Set the default batch count
			batchCount = -1;

			//Set the base query from the barcode
			String BaseQuery = " FROM barcode ";

			BaseQuery += "INNER JOIN stbatch ";
			BaseQuery += "ON barcode.company=" + Company + " AND barcode.depot='" + Depot + "' AND stbatch.company=" + mStockCompany + " AND stbatch.depot='" + mStockDepot + "' AND barcode.part=stbatch.part ";
			BaseQuery += "INNER JOIN stock ON stock.stockid=stbatch.stockid ";
			// Common.GetBarcodeQuery adds further barcode conditions after the exact match, using
			// the source company's serial.
			BaseQuery += "WHERE (barcode.barcode=" + Common.DBStr(Part) + Common.GetBarcodeQuery(Part, db.getCompanySerial(mCompany)) + " ) ";
			BaseQuery += "AND stbatch.flag='S' ";
			BaseQuery += "AND stbatch.sttake_batch=" + mBatch;

			if (mRecount > 0)
				BaseQuery += " AND stbatch.sttake_recount = " + Common.DBInt(mRecount);

			// COUNT returns a single row, so LIMIT 1 does not change the result.
			String sql = "SELECT COUNT(stbatch.stbatchid)" + BaseQuery;

			if (mMethod == 1)
			{
				sql += " AND stbatch.bin = " + Common.DBStr(Bin);

				// The pallet filter applies only while the pallet field is visible, which
				// validateBin sets for bins whose type contains "PALLET".
				if (editPallet.getVisibility() == View.VISIBLE)
					sql += " AND stbatch.pallet_ref = " + Common.DBStr(Pallet);
			}

			sql += " LIMIT 1;";

			//Check web service status
			if (ws.checkStatus(mURL, mDSN).equals("0") == true)
			{
				NodeList nl = ws.runSQL(mURL, mDSN, sql);
				for (int i = 0; i < nl.getLength(); i++) {
					Node node = nl.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						batchCount = Integer.parseInt(ws.GetNode(((Element) node), "count"));
					}
				}

				//Return the stock record and stbatch record in one data set
				boolean gotresult = false;

				// A barcode quantity that is null or 0 is read as 1.
				if (mMethod == 1 && editPallet.getVisibility() == View.VISIBLE)
					sql = "SELECT CASE WHEN barcode.quantity IS NULL OR barcode.quantity=0 THEN 1 ELSE barcode.quantity END AS quantity,stock.part,stock.desc1,stock.desc2,stock.desc3,stock.desc4, stock.desc5,stock.stock_type,stock.wines_flag,stock.uoi,stock.dp,stbatch.bin,stock.flag_serial,stbatch.lot,stock.duoi,stbatch.sttake_counted,stock.qty_pallet, stbatch.pallet_ref";
				else
					sql = "SELECT CASE WHEN barcode.quantity IS NULL OR barcode.quantity=0 THEN 1 ELSE barcode.quantity END AS quantity,stock.part,stock.desc1,stock.desc2,stock.desc3,stock.desc4, stock.desc5,stock.stock_type,stock.wines_flag,stock.uoi,stock.dp,stbatch.bin,stock.flag_serial,stbatch.lot,stock.duoi,stbatch.sttake_counted,stock.qty_pallet , '' AS pallet_ref";
				if (Common.getBuildVersion() > 187.002)
					sql += ", stbatch.sttake_notes";
				else
					sql += ", '' AS sttake_notes";
				sql += BaseQuery;

				if (mMethod == 1)
				{
					sql += " AND stbatch.bin = " + Common.DBStr(Bin);

					// The fetch does not filter on the pallet; it sorts the scanned pallet's rows
					// first. A part present in the bin only on another pallet still returns a row,
					// and the pallet check further down catches it.
					if (editPallet.getVisibility() == View.VISIBLE)
						sql += " ORDER BY CASE WHEN stbatch.pallet_ref = " + Common.DBStr(Pallet) + " THEN 0 ELSE 1 END";
				}

				sql += " LIMIT 1;";

				NodeList nlFirst = ws.runSQL(mURL, mDSN, sql);
				if (nlFirst != null)
				{
					for (int i = 0; i < nlFirst.getLength(); i++) {
						Node node = nlFirst.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {

							Element fstElmnt = (Element) node;
							Stock = new StructStock();

							Stock.setPart(ws.GetNode(fstElmnt, "part"));
							Stock.setDesc1(ws.GetNode(fstElmnt, "desc1"));
							Stock.setDesc2(ws.GetNode(fstElmnt, "desc2"));
							Stock.setDesc3(ws.GetNode(fstElmnt, "desc3"));
							Stock.setDesc4(ws.GetNode(fstElmnt, "desc4"));
							Stock.setDesc5(ws.GetNode(fstElmnt, "desc5"));
							// Without use_barcode_qty every barcode counts as one unit.
							if (mUseBarcodeQty)
								Stock.setBarcodeQty(Common.ToDouble(ws.GetNode(fstElmnt, "quantity")));
							else
								Stock.setBarcodeQty(1.0);
							Stock.setDuoi(ws.GetNode(fstElmnt, "duoi"));
							Stock.setUoi(Integer.parseInt(ws.GetNode(fstElmnt, "uoi")));
							Stock.setDp(Integer.parseInt(ws.GetNode(fstElmnt, "dp")));
							Stock.setWinesFlag(Integer.parseInt(ws.GetNode(fstElmnt, "wines_flag")));
							Stock.setStockType(Integer.parseInt(ws.GetNode(fstElmnt, "stock_type")));
							Stock.setFlagSerial(Integer.parseInt(ws.GetNode(fstElmnt, "flag_serial")));
							Stock.setBin(ws.GetNode(fstElmnt, "bin"));
							Stock.setLot(ws.GetNode(fstElmnt, "lot"));
							Stock.setQtyCounted(Common.ToDouble(ws.GetNode(fstElmnt, "sttake_counted")));
							Stock.setPalletRef(ws.GetNode(fstElmnt, "pallet_ref"));
							Stock.setPalletQty(Double.parseDouble(ws.GetNode(fstElmnt, "qty_pallet")));
							Stock.setCountNotes(ws.GetNode(fstElmnt, "sttake_notes"));

							//Set records retrieved flag
							gotresult = true;
						}
					}
				}

				//If the barcode has not matched then search by part number
				String PartQuery = " FROM stbatch INNER JOIN stock ON stock.stockid=stbatch.stockid WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + mStockDepot + "' ";
				// The part-number search uses the stock company and depot and is run only when the
				// barcode found no row; its count then replaces batchCount.
				PartQuery += "AND stbatch.part=" + Common.DBStr(Part) + " ";
				PartQuery += "AND stbatch.flag='S' ";
				PartQuery += "AND stbatch.sttake_batch=" + mBatch;

				if (mRecount > 0)
					PartQuery += " AND stbatch.sttake_recount = " + Common.DBInt(mRecount);

				String countSql = "SELECT COUNT(stbatch.stbatchid) " + PartQuery;
				if (mMethod == 1)
				{
					countSql += " AND stbatch.bin = " + Common.DBStr(Bin);

					if (editPallet.getVisibility() == View.VISIBLE)
						countSql += " AND stbatch.pallet_ref = " + Common.DBStr(Pallet);
				}
				countSql += " LIMIT 1;";

				if (gotresult == false)
				{
					NodeList nlSecond = ws.runSQL(mURL, mDSN, countSql);
					if (nlSecond != null)
					{
						for (int i = 0; i < nlSecond.getLength(); i++) {
							Node node = nlSecond.item(i);
							if (node.getNodeType() == Node.ELEMENT_NODE) {
								batchCount = Integer.parseInt(ws.GetNode(((Element) node), "count"));
							}
						}
					}

					//Return the stock record and stbatch record in one data set
					if (mMethod == 1 && editPallet.getVisibility() == View.VISIBLE)
						sql = "SELECT 1 AS quantity,stock.part,stock.desc1,stock.desc2,stock.desc3,stock.desc4,stock.desc5,stock.stock_type,stock.wines_flag,stock.uoi,stock.dp,stbatch.bin, stock.flag_serial,stbatch.lot,stock.duoi,stbatch.sttake_counted,stock.qty_pallet, stbatch.pallet_ref";
					else
						sql = "SELECT 1 AS quantity,stock.part,stock.desc1,stock.desc2,stock.desc3,stock.desc4,stock.desc5,stock.stock_type,stock.wines_flag,stock.uoi,stock.dp,stbatch.bin, stock.flag_serial,stbatch.lot,stock.duoi,stbatch.sttake_counted,stock.qty_pallet , '' AS pallet_ref";

					if (Common.getBuildVersion() > 187.002)
						sql += ", stbatch.sttake_notes";
					else
						sql += ", '' AS sttake_notes";
					sql += PartQuery;

					if (mMethod == 1)
					{
						sql += " AND stbatch.bin = " + Common.DBStr(Bin);

						if (editPallet.getVisibility() == View.VISIBLE)
							sql += " ORDER BY CASE WHEN stbatch.pallet_ref = " + Common.DBStr(Pallet) + " THEN 0 ELSE 1 END";
					}

					sql += " LIMIT 1;";

					NodeList nlPart = ws.runSQL(mURL, mDSN, sql);
					if (nlPart != null)
					{
						for (int i = 0; i < nlPart.getLength(); i++) {
							Node node = nlPart.item(i);
							if (node.getNodeType() == Node.ELEMENT_NODE) {

								Element fstElmnt = (Element) node;
								Stock = new StructStock();

								Stock.setPart(ws.GetNode(fstElmnt, "part"));
								Stock.setDesc1(ws.GetNode(fstElmnt, "desc1"));
								Stock.setDesc2(ws.GetNode(fstElmnt, "desc2"));
								Stock.setDesc3(ws.GetNode(fstElmnt, "desc3"));
								Stock.setDesc4(ws.GetNode(fstElmnt, "desc4"));
								Stock.setDesc5(ws.GetNode(fstElmnt, "desc5"));
								if (mUseBarcodeQty)
									Stock.setBarcodeQty(Common.ToDouble(ws.GetNode(fstElmnt, "quantity")));
								else
									Stock.setBarcodeQty(1.0);
								Stock.setDuoi(ws.GetNode(fstElmnt, "duoi"));
								Stock.setUoi(Integer.parseInt(ws.GetNode(fstElmnt, "uoi")));
								Stock.setDp(Integer.parseInt(ws.GetNode(fstElmnt, "dp")));
								Stock.setWinesFlag(Integer.parseInt(ws.GetNode(fstElmnt, "wines_flag")));
								Stock.setStockType(Integer.parseInt(ws.GetNode(fstElmnt, "stock_type")));
								Stock.setFlagSerial(Integer.parseInt(ws.GetNode(fstElmnt, "flag_serial")));
								Stock.setBin(ws.GetNode(fstElmnt, "bin"));
								Stock.setLot(ws.GetNode(fstElmnt, "lot"));
								Stock.setQtyCounted(Common.ToDouble(ws.GetNode(fstElmnt, "sttake_counted")));
								Stock.setPalletRef(ws.GetNode(fstElmnt, "pallet_ref"));
								Stock.setPalletQty(Double.parseDouble(ws.GetNode(fstElmnt, "qty_pallet")));
								Stock.setCountNotes(ws.GetNode(fstElmnt, "sttake_notes"));
								//Set records retrieved flag
								gotresult = true;
							}
						}
					}
				}

				//Check that a record was obtained for the scanned pallet
				if (gotresult == true && (mMethod != 1 || editPallet.getVisibility() != View.VISIBLE || Stock.getPalletRef().equals(Pallet)))
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// In method 1 the fields stay as the bin and pallet steps set them.
							if (mMethod != 1)
								setFieldsEnabled(true);

							showRecord(true, false);
						}
					});
				}
				else
				{
					//Part record not found so attempt to add it manually
					if (mAllowAmendSnapshot == true)
					{
						// mPart tells the snapshot screen which part to add.
						mPart = editPart.getText().toString().toUpperCase();
						// Copied into finals so the dialog callback sees this lookup's values.
						final boolean result = gotresult;
						final String palletref = Pallet;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								//Confirm dialog
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle("Add to Snapshot");
								if (mMethod == 1)
									builder.setMessage("Part not found in this bin/pallet. Add to snapshot?");
								else
									builder.setMessage("Part not found in batch. Add to snapshot?");
								builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();

										if (mMethod == 1)
										{
											// In method 1, serial-type stock already in the bin on
											// another pallet is not added through the snapshot
											// screen; the record is shown with the scanned pallet
											// instead.
											if (result == true && Stock.getStockType() == 1)
											{
												//The part already exists so just use the scanned pallet
												Stock.setPalletRef(palletref);
												showRecord(true, false);
											}
											else
												amendSnapshot(true, 2);
										}
										else
											amendSnapshot(true, 2);
									}
								});
								builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										clearScreen(true);
									}
								});
								builder.show();
							}
						});
					}
					else
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Method 1 keeps the bin and pallet and clears only the part;
								// other methods clear the whole screen and say whether the part
								// was missing from the recount or from the batch.
								if (mMethod == 1)
								{
									Toast.makeText(getBaseContext(), "Part not found in this bin/pallet", Toast.LENGTH_LONG).show();
									editPart.setText("");
									editPart.setEnabled(true);
									editPart.requestFocus();
								}
								else
								{
									clearScreen(true);
									if (mRecount > 0)
										Toast.makeText(getBaseContext(), "Part not found in recount", Toast.LENGTH_LONG).show();
									else
										Toast.makeText(getBaseContext(), "Part not found in batch", Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}
			}
			// When the status check fails, nothing is reported; the progress bar is hidden and
			// loading ends.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					progressBar1.setVisibility(View.INVISIBLE);
				}
			});
			mLoading = false;
		}
	};

	/**
	 * Checks the entered bin. In method 1 it decides whether the bin belongs to the snapshot and
	 * whether a pallet is needed. For other methods it checks that the loaded part exists in this
	 * bin, moving or adding rows where the stock type allows.
	 */
	private Runnable validateBin = new Runnable() {
		@Override
		public void run()
		{
			mLoading = true;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//Disable the fields while working
					setFieldsEnabled(false);

					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			final String Bin = editBin.getText().toString().toUpperCase();
			WebService ws = new WebService();
			// Cleared for each new bin, so an earlier "add bin" answer does not carry over.
			mBinAdded = false;

			//If stock take method is by bin
			if (mMethod == 1)
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Method 1 starts a fresh entry for each validated bin, keeping only the
						// bin text.
						clearScreen(false);
						editBin.setText(Bin);
					}
				});

				if (ws.checkStatus(mURL, mDSN).equals("0") == true)
				{
					boolean gotresult = false;
					String binType = "";
					// Any row of the bin in this batch counts as membership; there is no recount
					// filter here. The bin type name comes through bins and bintype.
					String sql = "SELECT sttake_batch, COALESCE(bintype.name, '') AS bin_type ";
					sql += " FROM stbatch ";
					sql += " LEFT OUTER JOIN bins ON stbatch.bin = bins.bin AND stbatch.company = bins.company AND stbatch.depot = bins.depot ";
					sql += " LEFT OUTER JOIN bintype ON bins.bintypeid = bintype.bintypeid ";
					sql += " WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + mStockDepot + "' ";
					sql += "AND stbatch.sttake_batch=" + mBatch;
					sql += " AND stbatch.bin=" + Common.DBStr(Bin) + " AND stbatch.flag='S' LIMIT 1";
					NodeList nl = ws.runSQL(mURL, mDSN, sql);
					for (int i = 0; i < nl.getLength(); i++) {
						Node node = nl.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {

							//Bin is part of this snapshot
							binType = ws.GetNode(((Element) node), "bin_type");
							gotresult = true;
						}
					}

					if (gotresult)
					{
						// A bin type name containing "PALLET", in any case, needs a pallet
						// reference next; any other type hides the pallet field and goes straight
						// to the part.
						if (binType.toUpperCase().contains("PALLET"))
						{
							//Pallet bins need a pallet reference next
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									editPallet.setEnabled(true);
									editPallet.setVisibility(View.VISIBLE);
									txtPallet.setVisibility(View.VISIBLE);
									editPallet.requestFocus();
								}
							});
						}
						else
						{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									editPallet.setEnabled(false);
									editPallet.setVisibility(View.GONE);
									txtPallet.setVisibility(View.GONE);

									//enable the part field and set focus there
									editPart.setEnabled(true);
									editPart.requestFocus();
								}
							});
						}
					}
					else
					{
						//Bin is not part of the snapshot, so check whether the bin is valid or not
						if (mBinValidation && !mBins.contains(Bin))
						{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getBaseContext(), "Invalid bin", Toast.LENGTH_LONG).show();
									editBin.setText("");
									editBin.requestFocus();
								}
							});
						}
						else
						{
							//Get the bin type
							WebService ws1 = new WebService();
							// The bin type is read from the bins table, since no stbatch row joins
							// it here. If the bin is missing there, binType stays "" and no pallet
							// is asked for.
							if (ws1.checkStatus(mURL, mDSN).equals("0") == true)
							{
								sql = "SELECT COALESCE(bintype.name, '') AS bin_type ";
								sql += " FROM bins ";
								sql += " LEFT OUTER JOIN bintype ON bins.bintypeid = bintype.bintypeid ";
								sql += " WHERE bins.company=" + mStockCompany + " AND bins.depot='" + mStockDepot + "' ";
								sql += " AND bins.bin=" + Common.DBStr(Bin) + " LIMIT 1";
								NodeList nl1 = ws1.runSQL(mURL, mDSN, sql);
								for (int i = 0; i < nl1.getLength(); i++) {
									Node node = nl1.item(i);
									if (node.getNodeType() == Node.ELEMENT_NODE) {
										binType = ws1.GetNode(((Element) node), "bin_type");
									}
								}
							}

							final String finalbt = binType;
							//Prompt the user to add the bin to the stock take
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(StockTakeInput.this);
									builder.setTitle("Bin").setMessage("Bin not part of this snapshot. Add?").setCancelable(false)
										.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
											// Yes writes nothing to the database here; it only
											// sets mBinAdded and moves focus. The pallet or lot
											// steps that follow add the rows.
											public void onClick(DialogInterface dialog, int id) {
												//Set the bin has been added indicator to true
												mBinAdded = true;
												//Set focus to pallet or part
												if (finalbt.toUpperCase().contains("PALLET"))
												{
													editPallet.setEnabled(true);
													editPallet.setVisibility(View.VISIBLE);
													txtPallet.setVisibility(View.VISIBLE);
													editPallet.requestFocus();
												}
												else
												{
													editPallet.setEnabled(false);
													editPallet.setVisibility(View.GONE);
													txtPallet.setVisibility(View.GONE);

													editPart.setEnabled(true);
													editPart.requestFocus();
												}
												dialog.cancel();
											}
										})
										.setNegativeButton("No", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {

												//Make the bin field editable again
												editBin.setEnabled(true);
												editBin.setText("");

												editBin.requestFocus();

												dialog.cancel();
											}
										});
									AlertDialog alert = builder.create();

									alert.show();
								}
							});
						}
					}
				}
				// In method 1 only the progress bar is reset; the fields were enabled one by one
				// above.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						progressBar1.setVisibility(View.INVISIBLE);
					}
				});
			}
			else
			{
				//Get the part number
				String Part = Stock.getPart();
				// Part-first methods need the loaded part, because the bin is checked for that
				// part.
				mPart = Stock.getPart();

				//If bin validation is on then ensure the bin entered is valid
				if (mBinValidation == true && !mBins.contains(Bin))
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getBaseContext(), "Invalid bin", Toast.LENGTH_LONG).show();
							editBin.setText("");
							editBin.requestFocus();
						}
					});
				}
				else if (ws.checkStatus(mURL, mDSN).equals("0") == true)
				{
					boolean gotresult = false;

					//Search the database for the scanned item as specified by the bin and part
					String sql = "SELECT sttake_batch FROM ";
					sql += "stbatch  WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + mStockDepot + "' ";
					sql += "AND stbatch.sttake_batch=" + mBatch;
					sql += " AND stbatch.bin=" + Common.DBStr(Bin) + " ";
					sql += "AND stbatch.part=" + Common.DBStr(Part) + " ";
					sql += "AND stbatch.flag='S'";

					if (mRecount > 0)
						sql += " AND stbatch.sttake_recount = " + Common.ToInteger(mRecount);

					sql += " LIMIT 1";
					NodeList nl = ws.runSQL(mURL, mDSN, sql);
					for (int i = 0; i < nl.getLength(); i++) {
						Node node = nl.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							//Record found so good to go
							gotresult = true;
						}
					}

					//Check that a record was obtained
					if (gotresult == false)
					{
						if (mRecount > 0)
						{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getBaseContext(), "Bin is not part of this recount", Toast.LENGTH_LONG).show();
									editBin.setText("");
									editBin.requestFocus();
								}
							});
						}
						else if (Stock.getStockType() == 2)
						{
							//See if this bin is in another batch
							sql = "SELECT sttake_batch FROM ";
							// The other-batch search has no recount filter and takes one matching
							// row.
							sql += "stbatch  WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + mStockDepot + "' ";
							sql += "AND stbatch.sttake_batch<>" + mBatch;
							sql += " AND stbatch.bin=" + Common.DBStr(Bin) + " ";
							sql += "AND stbatch.part=" + Common.DBStr(Part) + " ";
							sql += "AND stbatch.flag='S'";
							sql += " LIMIT 1";
							String SttakeBatch = "";
							NodeList nl2 = ws.runSQL(mURL, mDSN, sql);
							for (int i = 0; i < nl2.getLength(); i++) {
								Node node = nl2.item(i);
								if (node.getNodeType() == Node.ELEMENT_NODE) {
									SttakeBatch = ws.GetNode(((Element) node), "sttake_batch");
									gotresult = true;
								}
							}
							// The part is in no batch at this bin, so the user is asked to add the
							// bin.
							if (gotresult == false)
							{
								//Add the bin to this stock take
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										addBin();
									}
								});
							}
							else
							{
								//Bin is not part of any stock take so move it into this one
								if (SttakeBatch.equals("0"))
								{
									// The update is wrapped in SELECT statements so runSQL returns
									// rows; the loop only walks the returned nodes, and the
									// outcome is not checked.
									sql = "SELECT 0 AS sttake_batch";
									sql += ";UPDATE stbatch SET sttake_batch=" + mBatch;
									sql += " WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + mStockDepot + "' ";
									sql += "AND stbatch.bin=" + Common.DBStr(Bin) + " ";
									sql += "AND stbatch.part=" + Common.DBStr(Part) + " ";
									sql += "AND stbatch.flag='S';SELECT 0 AS sttake_batch;";
									NodeList nl3 = ws.runSQL(mURL, mDSN, sql);
									for (int i = 0; i < nl3.getLength(); i++) {
										nl3.item(i).getNodeType();
									}
								}
								else
								{
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											//Bin is linked to another stock take
											Toast.makeText(getBaseContext(), "Bin is part of another batch", Toast.LENGTH_LONG).show();
											editBin.setText("");
											editBin.requestFocus();
										}
									});
								}
							}
						}
						else if (Stock.getStockType() != 1) //Ad hoc parts cannot be added here
						{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getBaseContext(), "Part does not exist in this bin", Toast.LENGTH_LONG).show();
									editBin.setText("");
									editBin.requestFocus();
								}
							});
						}
						else
						{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									//Valid bin so focus on the lot field
									editLot.requestFocus();
								}
							});
						}
					}
					else if (Stock.getStockType() == 2)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								//The lot of a pallet stock type is the bin
								editLot.setText(editBin.getText().toString());
								// For pallet stock the lot is set to the bin, then the quantity is
								// opened with the keyboard.
								editQty.requestFocus();
								try {
									//Show the keyboard
									InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									inputMgr.showSoftInput(editQty, InputMethodManager.SHOW_FORCED);
								} catch (Exception e) {
									Common.WriteLog(e, null);
								}
							}
						});
					}
					else
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								//If the stock type is 'serial number' then move to the lot
								//otherwise move to the qty field
								if (Stock.getStockType() == 1)
									editLot.requestFocus();
								else {
									editQty.requestFocus();
									try {
										//Show the keyboard
										InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										inputMgr.showSoftInput(editQty, InputMethodManager.SHOW_FORCED);
									} catch (Exception e) {
										Common.WriteLog(e, null);
									}
								}
							}
						});
					}
				}
				// Both outcomes of the part-first path end with the fields enabled again.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						setFieldsEnabled(true);
						progressBar1.setVisibility(View.INVISIBLE);
					}
				});
			}
			mLoading = false;
		}
	};

	/**
	 * Adds an stbatch row for the loaded part in the entered bin to this batch, marked uncounted
	 * with 99999999, with the stockid and cost copied from the stock row.
	 */
	private Runnable insertBin = new Runnable() {
		@Override
		public void run()
		{
			mLoading = true;

			final String Bin = editBin.getText().toString();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//Disable all fields
					setFieldsEnabled(false);

					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			String Part = Stock.getPart();

			// The lot comes from the lot field, except for pallet stock where it equals the bin.
			String Lot = editLot.getText().toString();

			//If the stock type is 2 then set lot equal to bin
			if (Stock.getStockType() == 2)
				Lot = editBin.getText().toString();

			WebService ws = new WebService();

			//Check web service status
			if (ws.checkStatus(mURL, mDSN).equals("0") == true)
			{
				// The SELECT 0 statements around the insert give runSQL rows to return; gotresult
				// only records whether any row came back.
				String SQL = "SELECT 0 AS sttake_batch;INSERT INTO stbatch(company,depot,part,bin,lot,sttake_batch,sttake_counted,flag,date_receipt,stockid,cost)";
				SQL += " SELECT ";
				SQL += mStockCompany + ",";
				SQL += "'" + mStockDepot + "',";
				SQL += Common.DBStr(Part) + ",";
				SQL += Common.DBStr(Bin) + ",";
				SQL += Common.DBStr(Lot) + ",";
				SQL += mBatch + ",";
				SQL += "99999999.00,'S',current_timestamp,stock.stockid,stock.cost FROM stock WHERE stock.company=" + mStockCompany + " AND stock.depot='" + mStockDepot + "' AND stock.part=" + Common.DBStr(Part);
				SQL += " LIMIT 1; SELECT 0 AS sttake_batch;";

				boolean gotresult = false;
				NodeList nl = ws.runSQL(mURL, mDSN, SQL);
				for (int i = 0; i < nl.getLength(); i++) {
					Node node = nl.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						gotresult = true;
					}
				}

				//Check that a record was obtained
				if (gotresult == false)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							Toast.makeText(getBaseContext(), "Unable to add new bin", Toast.LENGTH_LONG).show();
							setFocus();
						}
					});
				}
				else
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// For pallet stock the lot field is made to match the bin that was
							// just added.
							if (Stock.getStockType() == 2)
								editLot.setText(editBin.getText().toString());

							Toast.makeText(getBaseContext(), "Bin is now part of stock take batch", Toast.LENGTH_LONG).show();
							setFocus();
						}
					});
				}
			}
			else
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
					}
				});
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//Enable the fields
					setFieldsEnabled(true);

					progressBar1.setVisibility(View.INVISIBLE);
				}
			});
			mLoading = false;
		}
	};

	/**
	 * Checks the entered lot for the loaded part in the entered bin, and in method 1 on the
	 * visible pallet. A missing lot is rejected, moved from batch 0, or offered for adding,
	 * depending on the recount and stock type.
	 */
	private Runnable validateLot = new Runnable() {
		@Override
		public void run()
		{
			mLoading = true;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//Disable the fields while working
					setFieldsEnabled(false);

					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			String Bin = editBin.getText().toString().toUpperCase();
			String Pallet = editPallet.getText().toString().toUpperCase();
			String Part = Stock.getPart();
			String Lot = editLot.getText().toString().toUpperCase();
			WebService ws = new WebService();

			//Search for the lot in this batch
			String sql = " FROM stbatch  WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + mStockDepot + "'";
			sql += " AND stbatch.sttake_batch=" + mBatch;
			sql += " AND stbatch.bin=" + Common.DBStr(Bin) + " AND stbatch.lot=" + Common.DBStr(Lot) + " AND stbatch.part=" + Common.DBStr(Part) + " AND stbatch.flag='S'";
			if (mRecount > 0)
				sql += " AND stbatch.sttake_recount = " + Common.DBInt(mRecount);
			// The SELECT is put in front after the WHERE text is built, and the pallet condition
			// is appended after it.
			sql = "SELECT sttake_batch " + sql;
			if (mMethod == 1 && editPallet.getVisibility() == View.VISIBLE)
				sql += " AND stbatch.pallet_ref = " + Common.DBStr(Pallet);
			sql += " LIMIT 1";

			if (ws.checkStatus(mURL, mDSN).equals("0") == true)
			{
				boolean gotresult = false;
				NodeList nl = ws.runSQL(mURL, mDSN, sql);
				for (int i = 0; i < nl.getLength(); i++) {
					Node node = nl.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						gotresult = true;
					}
				}

				//Search for the lot in another batch
				String sqlOther = " FROM stbatch  WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + mStockDepot + "'";
				// The other-batch search skips the recount filter and matches any batch except
				// this one.
				sqlOther += " AND stbatch.sttake_batch<>" + mBatch;
				sqlOther += " AND stbatch.bin=" + Common.DBStr(Bin) + " AND stbatch.lot=" + Common.DBStr(Lot) + " AND stbatch.part=" + Common.DBStr(Part) + " AND stbatch.flag='S'";
				sqlOther = "SELECT sttake_batch " + sqlOther;
				if (mMethod == 1 && editPallet.getVisibility() == View.VISIBLE)
					sqlOther += " AND stbatch.pallet_ref = " + Common.DBStr(Pallet);
				sqlOther += " LIMIT 1";

				if (gotresult == false)
				{
					// A recount never adds or moves lots; stock types other than 1 and 2 are
					// rejected outright.
					if (mRecount > 0)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getBaseContext(), "Lot is not part of this recount", Toast.LENGTH_LONG).show();
								editLot.setText("");
								editLot.requestFocus();
							}
						});
					}
					else if (Stock.getStockType() != 2 && Stock.getStockType() != 1)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getBaseContext(), "Part does not exist in this lot", Toast.LENGTH_LONG).show();
								editLot.setText("");
								editLot.requestFocus();
							}
						});
					}
					else
					{
						String SttakeBatch = "";
						NodeList nl1 = ws.runSQL(mURL, mDSN, sqlOther);
						for (int i = 0; i < nl1.getLength(); i++) {
							Node node = nl1.item(i);
							if (node.getNodeType() == Node.ELEMENT_NODE) {
								SttakeBatch = ws.GetNode(((Element) node), "sttake_batch");
								gotresult = true;
							}
						}

						// Found nowhere: method 1 offers to add the lot; other methods offer to
						// add the bin, which inserts the lot too.
						if (gotresult == false)
						{
							//Not in any batch so ask to add it
							if (mMethod == 1)
							{
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										addLot();
									}
								});
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										addBin();
									}
								});
							}
						}
						else if (SttakeBatch.equals("0"))
						{
							//Lot is not part of any stock take so move it into this one
							sql = "SELECT 0 AS sttake_batch";
							// Moves the matching rows from batch 0 into this batch and goes on to
							// the quantity; as elsewhere the wrapping SELECTs give runSQL rows,
							// and the result is not checked.
							sql += ";UPDATE stbatch SET sttake_batch=" + mBatch;
							sql += " WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + mStockDepot + "'";
							sql += " AND stbatch.bin=" + Common.DBStr(Bin) + " AND stbatch.lot=" + Common.DBStr(Lot) + " AND stbatch.part=" + Common.DBStr(Part);
							if (mMethod == 1 && editPallet.getVisibility() == View.VISIBLE)
								sql += " AND stbatch.pallet_ref = " + Common.DBStr(Pallet);
							sql += " AND stbatch.flag='S';SELECT 0 AS sttake_batch;";
							NodeList nl2 = ws.runSQL(mURL, mDSN, sql);
							for (int i = 0; i < nl2.getLength(); i++) {
								nl2.item(i).getNodeType();
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									editQty.requestFocus();
								}
							});
						}
						else
						{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The message names the field that is cleared: the lot in
									// method 1, the bin otherwise.
									if (mMethod == 1)
									{
										Toast.makeText(getBaseContext(), "Lot is part of another batch", Toast.LENGTH_LONG).show();
										editLot.setText("");
										editLot.requestFocus();
									}
									else
									{
										Toast.makeText(getBaseContext(), "Bin is part of another batch", Toast.LENGTH_LONG).show();
										editBin.setText("");
										editBin.requestFocus();
									}
								}
							});
						}
					}
				}
				else
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							editQty.requestFocus();
						}
					});
				}
			}
			else
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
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
			mLoading = false;
		}
	};

	private void validateBin()
	{
		// Each of these launchers interrupts whatever runs on t before starting its own runnable
		// there.
		Common.InterruptThread(t);
		t = new Thread(null, validateBin, "validateBin");
		t.start();
	}

	private void insertBin()
	{
		Common.InterruptThread(t);
		t = new Thread(null, insertBin, "insertBin");
		t.start();
	}

	private void validateLot()
	{
		Common.InterruptThread(t);
		t = new Thread(null, validateLot, "validateLot");
		t.start();
	}

	public void confirmQty(View view)
	{
		// A blank quantity posts nothing. Serial-tracked stock counted by bin goes to
		// confirmSerialQty; everything else goes to confirmQty.
		if (editQty.getText().toString().equals(""))
			return;
		Common.InterruptThread(t);
		//Serial numbers counted by bin are confirmed separately
		if (mMethod == 1 && Stock.getFlagSerial() == 1)
		{
			t = new Thread(null, confirmSerialQty, "confirmSerialQty");
		}
		else
		{
			t = new Thread(null, confirmQty, "confirmQty");
		}
		t.start();
	}

	private void confirmQty()
	{
		// Same choice as the public confirmQty, used by the auto-confirm path of the quantity
		// field.
		if (!editQty.getText().toString().equals(""))
		{
			Common.InterruptThread(t);

			//Serial numbers counted by bin are confirmed separately
			if (mMethod == 1 && Stock.getFlagSerial() == 1)
			{
				t = new Thread(null, confirmSerialQty, "confirmSerialQty");
			}
			else
			{
				t = new Thread(null, confirmQty, "confirmQty");
			}
			t.start();
		}
	}

	/**
	 * Posts one count for the loaded part at the bin and lot shown: it finds the stbatch row,
	 * calls fn_sttake_insert, logs when system logging is on, and then clears the screen or shows
	 * the record again.
	 */
	private Runnable confirmQty = new Runnable() {
		public void run() {

			mLoading = true;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//Disable the fields while working
					setFieldsEnabled(false);

					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			String Bin = editBin.getText().toString();
			String Part = Stock.getPart();
			String Lot = editLot.getText().toString();

			Double Qty = 0.00;
			if (!editQty.getText().toString().equals(""))
				Qty = Common.ToDouble(editQty.getText().toString());

			//If the counted qty is shown and discrepancy checking enabled then
			//get the difference
			Double BarQty = Stock.getBarcodeQty();
			// With a discrepancy on screen and checking on, only the difference from the stored
			// count is posted, and BarQty becomes 1 because the barcode quantity is already
			// applied. If Common.getQty and setQty leave the value unchanged, entering 10 against
			// a counted 8 posts 2.
			if (txtCounted.getVisibility() == View.VISIBLE && mDiscrepancyChecking)
			{
				Qty = Common.setQty(Common.getQty(Qty * Stock.getBarcodeQty(), Stock.getWinesFlag(), Stock.getUoi(), Stock.getDp()) - Stock.getQtyCounted(), Stock.getWinesFlag(), Stock.getUoi(), Stock.getDp());
				BarQty = 1.00;
			}

			WebService ws = new WebService();

			int Page = 0;
			int stbatchID = 0;

			boolean gotresult = false;

			//Check the web service status
			if (ws.checkStatus(mURL, mDSN).equals("0") == true)
			{
				// The row is found by part, bin, lot and batch only, without pallet or recount
				// filters; LIMIT 1 takes one row when several match.
				String SQL = "SELECT stbatchid, sttake_page";
				SQL += " FROM ";
				SQL += "stbatch";
				SQL += " WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + mStockDepot + "'";
				SQL += " AND stbatch.part=" + Common.DBStr(Part);
				SQL += " AND stbatch.bin=" + Common.DBStr(Bin);
				SQL += " AND stbatch.lot=" + Common.DBStr(Lot);
				SQL += " AND stbatch.flag='S'";
				SQL += " AND stbatch.sttake_batch=" + mBatch;

				SQL += " LIMIT 1";
				NodeList nl = ws.runSQL(mURL, mDSN, SQL);
				for (int i = 0; i < nl.getLength(); i++) {
					Node node = nl.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {

						Element fstElmnt = (Element) node;

						stbatchID = Integer.parseInt(ws.GetNode(fstElmnt, "stbatchid"));
						Page = Integer.parseInt(ws.GetNode(fstElmnt, "sttake_page"));

						//Set records retrieved flag
						gotresult = true;
					}
				}

				// A new WebService instance is used for the posting call.
				ws = new WebService();

				//Check that a record was obtained
				if (gotresult == false)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getBaseContext(), "Batch not found. Please verify details are correct.", Toast.LENGTH_LONG).show();
						}
					});
				}
				else
				{
					//Record the count against the stbatch record
					SQL = "SELECT fn_sttake_insert(" + stbatchID + "," + mBatch + ",'" + mInitials + "',current_timestamp," + Page + "," + Common.getQty(Qty * BarQty, Stock.getWinesFlag(), Stock.getUoi(), Stock.getDp()) + ",'" + mInitials + "');";

					// The quantity posted is the entered quantity times the barcode quantity,
					// converted by Common.getQty. Example: 3 scans with barcode quantity 12 give
					// 36 before conversion.
					NodeList nl1 = ws.runSQL(mURL, mDSN, SQL);
					gotresult = false;
					if (nl1 != null)
					{
						for (int i = 0; i < nl1.getLength(); i++) {
							Node node = nl1.item(i);
							if (node.getNodeType() == Node.ELEMENT_NODE) {
								//Set records retrieved flag
								gotresult = true;
							}
						}
					}

					if (gotresult == true)
					{
						//Write the log
						if (SystemLogging == true && ws.checkStatus(mURL, mDSN).equals("0") == true)
						{
							ws.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "Stock", 31, String.valueOf(mBatch), "Stock take input via Android - Part: " + Part + "  Bin: " + Bin + "  Lot: " + Lot + "  Qty: " + Common.setQty(Common.getQty(Qty * BarQty, Stock.getWinesFlag(), Stock.getUoi(), Stock.getDp()), Stock.getWinesFlag(), Stock.getUoi(), Stock.getDp()));
						}

						//Add the stbatchid to the list of checked items if discrepancy checking is on
						if (txtCounted.getVisibility() == View.VISIBLE && mDiscrepancyChecking)
							CheckedDiscrepancies.add(stbatchID);

						// txtCounted is still visible here, so the discrepancy entry above is
						// recorded before the screen is cleared.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getBaseContext(), "Part has been counted.", Toast.LENGTH_LONG).show();
							}
						});
					}
					else
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getBaseContext(), "Unable to save record", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
			else
			{
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
					}
				});
			}

			// On failure the record is shown again without moving focus, and showRecord clears the
			// quantity.
			if (gotresult == false)
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setFieldsEnabled(true);
						progressBar1.setVisibility(View.INVISIBLE);
						showRecord(false, false);
					}
				});
			}
			else
			{
				runOnUiThread(new Runnable() {
					public void run() {
						setFieldsEnabled(true);

						progressBar1.setVisibility(View.INVISIBLE);

						//Show list if set; counted being visible signifies a discrepancy display
						if (mShowList == true)
						{
							// txtCounted is read before clearScreen hides it, so a discrepancy
							// count reopens the Discrepancies list and any other count reopens the
							// Remaining list.
							if (txtCounted.getVisibility() == View.VISIBLE)
							{
								//Clear screen - this will set focus appropriately.
								clearScreen(true);
								//Show the discrepancy list
								showRemaining("", true, "", 1);
							}
							else // Show uncounted
							{
								//Clear screen - this will set focus appropriately.
								clearScreen(true);
								//Show the remaining list
								showRemaining("", true, "", 0);
							}
						}
						else
						{
							//Clear screen - this will set focus appropriately.
							clearScreen(true);
						}
					}
				});
			}

			mLoading = false;
		}
	};

	private void confirmSerialQty()
	{
		Common.InterruptThread(t);
		t = new Thread(null, confirmSerialQty, "confirmSerialQty");
		t.start();
	}

	/**
	 * Counts serial-tracked stock in a bin, or bin and pallet. When the entered total equals the
	 * stock on hand and the pallet quantity, every row is counted at its remaining quantity at
	 * once; otherwise the user confirms the total and picks serials.
	 */
	private Runnable confirmSerialQty = new Runnable() {
		public void run() {

			mLoading = true;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//Disable the fields while working
					setFieldsEnabled(false);

					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			String Bin = editBin.getText().toString();
			String Pallet = editPallet.getText().toString().toUpperCase();
			String Part = Stock.getPart();
			//The lot is not used as the count is based on the serial numbers
			String Lot = editLot.getText().toString();

			Double Qty = 0.00;
			if (!editQty.getText().toString().equals(""))
				Qty = Common.ToDouble(editQty.getText().toString());

			WebService ws = new WebService();

			boolean gotresult = false;

			//Check the web service status
			if (ws.checkStatus(mURL, mDSN).equals("0") == true)
			{
				//Get the total remaining in the bin
				String SQL = "SELECT COALESCE(SUM(qty_remain), 0) AS onhand";
				// Sums qty_remain over the part's rows in this bin and batch, and on the pallet
				// when the pallet field is visible; no rows give 0.
				SQL += " FROM ";
				SQL += "stbatch";
				SQL += " WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + mStockDepot + "'";
				SQL += " AND stbatch.part=" + Common.DBStr(Part);
				SQL += " AND stbatch.bin=" + Common.DBStr(Bin);
				SQL += " AND stbatch.flag='S'";
				SQL += " AND stbatch.sttake_batch=" + mBatch;
				if (editPallet.getVisibility() == View.VISIBLE)
				{
					SQL += " AND stbatch.pallet_ref = " + Common.DBStr(Pallet);
				}

				NodeList nl = ws.runSQL(mURL, mDSN, SQL);
				double Onhand = 0.0;
				for (int i = 0; i < nl.getLength(); i++) {
					Node node = nl.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {

						Element fstElmnt = (Element) node;

						Onhand = Double.parseDouble(ws.GetNode(fstElmnt, "onhand"));
					}
				}

				//If the count matches the remaining qty and the pallet qty then count everything
				if (Onhand == Common.getQty(Qty * Stock.getBarcodeQty(), Stock.getWinesFlag(), Stock.getUoi(), Stock.getDp())
						&& (Stock.getPalletQty() == 0 || (Stock.getPalletQty() > 0 && Stock.getPalletQty().equals(Common.getQty(Qty * Stock.getBarcodeQty(), Stock.getWinesFlag(), Stock.getUoi(), Stock.getDp())))))
				{
					// Example: 5 on hand, 5 entered with barcode quantity 1 and a pallet quantity
					// of 0 or 5 (if getQty leaves 5 unchanged) counts every row; entering 4 leads
					// to the serial selection.
					ws = new WebService();

					// One statement calls fn_sttake_insert for each matching row, passing the
					// row's own qty_remain as its count.
					SQL = "SELECT fn_sttake_insert(stbatch.stbatchid," + mBatch + ",'" + mInitials + "',current_date, stbatch.sttake_page, stbatch.qty_remain,'" + mInitials + "')";
					SQL += " FROM ";
					SQL += "stbatch";
					SQL += " WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + mStockDepot + "'";
					SQL += " AND stbatch.part=" + Common.DBStr(Part);
					SQL += " AND stbatch.bin=" + Common.DBStr(Bin);
					SQL += " AND stbatch.flag='S'";
					SQL += " AND stbatch.sttake_batch=" + mBatch;
					if (editPallet.getVisibility() == View.VISIBLE)
					{
						SQL += " AND stbatch.pallet_ref = " + Common.DBStr(Pallet);
					}

					NodeList nl1 = ws.runSQL(mURL, mDSN, SQL);
					if (nl1 != null)
					{
						for (int i = 0; i < nl1.getLength(); i++) {
							Node node = nl1.item(i);
							if (node.getNodeType() == Node.ELEMENT_NODE) {
								//Set records retrieved flag
								gotresult = true;
							}
						}
					}

					if (gotresult == true)
					{
						//Write the log
						if (SystemLogging == true && ws.checkStatus(mURL, mDSN).equals("0") == true)
						{
							ws.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "Stock", 31, String.valueOf(mBatch), "Stock take input via Android - Part: " + Part + "  Bin: " + Bin + "  Pallet: " + Pallet + "  Qty: " + Common.setQty(Common.getQty(Qty * Stock.getBarcodeQty(), Stock.getWinesFlag(), Stock.getUoi(), Stock.getDp()), Stock.getWinesFlag(), Stock.getUoi(), Stock.getDp()));
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getBaseContext(), "Part has been counted.", Toast.LENGTH_LONG).show();
							}
						});
					}
					else
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getBaseContext(), "Unable to save record", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				else
				{
					//Quantity differs so confirm it and select the serial numbers
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The quantity field keeps its value for the serial selection that
							// follows.
							confirmCountedQty();
						}
					});
				}
			}
			else
			{
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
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

			// Only a successful post clears the screen; otherwise the record stays for another
			// try.
			if (gotresult == true)
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						clearScreen(true);
					}
				});
			}

			mLoading = false;
		}
	};

	private void selectLots()
	{
		Common.InterruptThread(t);
		t = new Thread(null, selectLots, "selectLots");
		t.start();
	}

	/**
	 * Loads every serial row with stock remaining for the part in the bin, and pallet if shown,
	 * then opens the serial number dialog with them.
	 */
	private Runnable selectLots = new Runnable() {
		@Override
		public void run() {

			mLoading = true;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//Disable the fields while working
					setFieldsEnabled(false);

					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			String Bin = editBin.getText().toString();
			String Pallet = editPallet.getText().toString().toUpperCase();
			String Part = Stock.getPart();

			Double Qty = 0.00;
			if (!editQty.getText().toString().equals(""))
				Qty = Common.ToDouble(editQty.getText().toString());

			// LinkedHashMap keeps the query's row order, which the dialog relies on to match list
			// positions to stbatchids.
			final LinkedHashMap<Integer, String> Lots = new LinkedHashMap<Integer, String>();

			WebService ws = new WebService();

			//Select all remaining serials in the bin
			String SQL = "SELECT stbatchid, lot";
			SQL += " FROM ";
			SQL += "stbatch";
			SQL += " WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + mStockDepot + "'";
			SQL += " AND stbatch.part=" + Common.DBStr(Part);
			SQL += " AND stbatch.bin=" + Common.DBStr(Bin);
			SQL += " AND stbatch.flag='S'";
			SQL += " AND stbatch.qty_remain > 0 ";
			SQL += " AND stbatch.sttake_batch=" + mBatch;

			if (editPallet.getVisibility() == View.VISIBLE)
				SQL += " AND stbatch.pallet_ref = " + Common.DBStr(Pallet);

			if (ws.checkStatus(mURL, mDSN).equals("0") == true)
			{
				NodeList nl = ws.runSQL(mURL, mDSN, SQL);
				// With no rows a toast is shown, but the dialog below still opens with an empty
				// list, where the user can type serials in.
				if (nl.getLength() == 0)
				{
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getBaseContext(), "No serials found", Toast.LENGTH_LONG).show();
						}
					});
				}
				else
				{
					for (int i = 0; i < nl.getLength(); i++) {
						Node node = nl.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {

							Element fstElmnt = (Element) node;

							//Add the stbatch id and serial to the map
							Lots.put(Integer.parseInt(ws.GetNode(fstElmnt, "stbatchid")), ws.GetNode(fstElmnt, "lot"));
						}
					}
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//Show dialog with list of serials
						DialogShowSerialNumbers lotsDialog = DialogShowSerialNumbers.newInstance(Common.ToDouble(editQty.getText().toString()), Lots);
						lotsDialog.show(getFragmentManager(), "dialog");

						//Enable the fields
						setFieldsEnabled(true);

						progressBar1.setVisibility(View.INVISIBLE);
					}
				});
			}
			else
			{
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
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

			mLoading = false;
		}
	};

	private void validatePallet()
	{
		Common.InterruptThread(t);
		t = new Thread(null, validatePallet, "validatePallet");
		t.start();
	}

	/**
	 * Checks the entered pallet for the bin in method 1. A pallet already in this batch at this
	 * bin goes on to the part; otherwise the other rows for that pallet decide between adding it,
	 * transferring it or rejecting it.
	 */
	private Runnable validatePallet = new Runnable() {
		@Override
		public void run() {

			mLoading = true;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//Disable the fields while working
					setFieldsEnabled(false);

					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			String Bin = editBin.getText().toString().toUpperCase();
			String Pallet = editPallet.getText().toString().toUpperCase();

			WebService ws = new WebService();

			//Check the Web Service status
			if (ws.checkStatus(mURL, mDSN).equals("0") == true)
			{
				//Determine if the pallet is already part of this snapshot
				String sql = "SELECT sttake_batch FROM stbatch  WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + mStockDepot + "' ";
				sql += "AND stbatch.sttake_batch=" + mBatch;
				sql += " AND stbatch.bin=" + Common.DBStr(Bin) + " AND stbatch.pallet_ref=" + Common.DBStr(Pallet) + " AND stbatch.flag='S' LIMIT 1";

				boolean found = false;

				NodeList nl = ws.runSQL(mURL, mDSN, sql);
				for (int i = 0; i < nl.getLength(); i++) {
					Node node = nl.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						found = true;
					}
				}

				//If record not already part of this snapshot then see if it exists in another one
				if (!found)
				{
					// Unless a bin was just added, only other batches are searched. The highest
					// batch comes first and, within it, the lowest counted value, so uncounted
					// rows at 99999999 come last.
					sql = "SELECT sttake_batch, sttake_counted FROM stbatch  WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + mStockDepot + "'";
					//If the bin has been added then include this batch
					if (!mBinAdded)
						sql += " AND stbatch.sttake_batch<>" + mBatch;

					sql += " AND stbatch.pallet_ref=" + Common.DBStr(Pallet) + " AND stbatch.flag='S' ORDER BY sttake_batch DESC, sttake_counted ASC LIMIT 1";

					String palletBatch = "";
					double palletCounted = 0.0;

					nl = ws.runSQL(mURL, mDSN, sql);
					for (int i = 0; i < nl.getLength(); i++) {
						Node node = nl.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element fstElmnt = (Element) node;

							palletBatch = ws.GetNode(fstElmnt, "sttake_batch");
							palletCounted = Double.parseDouble(ws.GetNode(fstElmnt, "sttake_counted"));
							found = true;
						}
					}

					// Found nowhere: Yes only moves on to the part, whose own lookup can then add
					// it to the snapshot.
					if (found == false)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle("Add to Snapshot");
								builder.setMessage("Pallet reference not found. Add to snapshot?");
								builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										editPart.setEnabled(true);
										editPart.requestFocus();
									}
								});
								builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										editPallet.setEnabled(true);
										editPallet.setText("");
										editPallet.requestFocus();
									}
								});
								builder.show();
							}
						});
					}
					else if (palletBatch.equals("0"))
					{
						//Ask whether user wants to add the pallet
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								addPallet(true);
							}
						});
					}
					else if (mBinAdded && palletBatch.equals(String.valueOf(mBatch)))
					{
						// Given the sort above, 99999999 here means none of the pallet's rows in
						// this batch has been counted, so it is transferred without asking; a
						// counted pallet needs confirmation.
						if (palletCounted == 99999999.000000)
						{
							insertPallet();
						}
						else
						{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									addPallet(false);
								}
							});
						}
					}
					else
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getBaseContext(), "Pallet is part of another batch", Toast.LENGTH_LONG).show();
								editPallet.setEnabled(true);
								editPallet.setText("");
								editPallet.requestFocus();
							}
						});
					}
				}
				else
				{
					//Pallet already part of this snapshot so focus on part
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							editPart.setEnabled(true);
							editPart.requestFocus();
						}
					});
				}
			}
			else
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
					}
				});
			}

			// Only the progress bar is reset; each branch above enables the field it needs.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar1.setVisibility(View.INVISIBLE);
				}
			});

			mLoading = false;
		}
	};

	private void insertPallet()
	{
		Common.InterruptThread(t);
		t = new Thread(null, insertPallet, "insertPallet");
		t.start();
	}

	/**
	 * Moves a pallet into the entered bin with fn_stock_pallet_transfer, then claims its batch-0
	 * rows for this batch, ready for counting.
	 */
	private Runnable insertPallet = new Runnable() {
		@Override
		public void run()
		{
			//Set loading on to prevent multiple postings
			mLoading = true;

			String Bin = editBin.getText().toString().toUpperCase();
			String Pallet = editPallet.getText().toString().toUpperCase();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//Disable the fields while working
					setFieldsEnabled(false);

					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			WebService ws = new WebService();

			//Check the Web Service status
			if (ws.checkStatus(mURL, mDSN).equals("0") == true)
			{
				// The transfer must return a row before the stbatch rows are updated; otherwise
				// the pallet is cleared for another entry.
				String SQL = "SELECT fn_stock_pallet_transfer(" + Common.getUsernum() + ", 0," + Common.DBStr(Pallet) + "," + Common.DBStr(Pallet) + "," + Common.DBStr(Bin) + ", 0, " + mStockCompany + ",'" + mStockDepot + "')";

				NodeList nl = ws.runSQL(mURL, mDSN, SQL);
				boolean found = false;
				for (int i = 0; i < nl.getLength(); i++)
				{
					Node node = nl.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						found = true;
					}
				}

				if (found == false)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getBaseContext(), "Unable to add pallet", Toast.LENGTH_LONG).show();
							editPallet.setText("");
							editPallet.requestFocus();
						}
					});
				}
				else
				{
					ws = new WebService();

					//Check the Web Service status
					if (ws.checkStatus(mURL, mDSN).equals("0") == true)
					{
						//Add the pallet to this stock take batch by updating
						//the stbatch records and preparing them for counting.
						SQL = "SELECT 0 AS sttake_batch";
						// Only rows still in batch 0 are claimed. Each gets qty_remain as its
						// snapshot quantity, the value 99999999 as its counted value, today's
						// snapshot and counted dates, page 0 and its own cost.
						SQL += ";UPDATE stbatch SET sttake_batch=" + mBatch;
						SQL += " , sttake_qty = stbatch.qty_remain, sttake_counted = 99999999, sttake_snapshot_date = current_date, sttake_counted_date = current_date, sttake_page = 0, sttake_cost = stbatch.cost";
						SQL += " WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + mStockDepot + "' ";
						SQL += "AND stbatch.bin=" + Common.DBStr(Bin) + " ";
						SQL += "AND stbatch.pallet_ref=" + Common.DBStr(Pallet) + " ";
						SQL += "AND stbatch.sttake_batch = 0 ";
						SQL += "AND stbatch.flag='S';SELECT 0 AS sttake_batch;";

						nl = ws.runSQL(mURL, mDSN, SQL);
						found = false;
						for (int i = 0; i < nl.getLength(); i++)
						{
							Node node = nl.item(i);
							if (node.getNodeType() == Node.ELEMENT_NODE) {
								found = true;
							}
						}

						if (found == false)
						{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getBaseContext(), "Unable to add pallet", Toast.LENGTH_LONG).show();
									editPallet.setText("");
									editPallet.requestFocus();
								}
							});
						}
						else
						{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									//Inform user of success and set focus to part field
									Toast.makeText(getBaseContext(), "Pallet is now part of stock take batch", Toast.LENGTH_LONG).show();
									editPart.setEnabled(true);
									editPart.requestFocus();
								}
							});
						}
					}
					else
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
			else
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
					}
				});
			}

			// No full re-enable happens here; the success branch opens the part field.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					progressBar1.setVisibility(View.INVISIBLE);
				}
			});
			mLoading = false;
		}
	};

	private void insertLot()
	{
		Common.InterruptThread(t);
		t = new Thread(null, insertLot, "insertLot");
		t.start();
	}

	/**
	 * Inserts a new uncounted stbatch row for the typed part, bin, lot and pallet into this batch,
	 * using the stock row for stockid and cost.
	 */
	private Runnable insertLot = new Runnable() {
		@Override
		public void run()
		{
			//Set loading on to prevent multiple postings
			mLoading = true;

			final String Bin = editBin.getText().toString().toUpperCase();
			final String Pallet = editPallet.getText().toString().toUpperCase();
			// The part comes from the part field rather than Stock, upper-cased like the other
			// values.
			String Part = editPart.getText().toString().toUpperCase();
			String Lot = editLot.getText().toString().toUpperCase();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//Disable the fields while working
					setFieldsEnabled(false);

					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			WebService ws = new WebService();

			//Check the Web Service status
			if (ws.checkStatus(mURL, mDSN).equals("0") == true)
			{
				//Add the lot to the stock take batch.
				String SQL = "SELECT 0 AS sttake_batch;INSERT INTO stbatch(company,depot,part,bin,lot,sttake_batch,sttake_counted,flag,date_receipt,stockid,cost,pallet_ref)";
				SQL += " SELECT ";
				SQL += mStockCompany + ",";
				SQL += "'" + mStockDepot + "',";
				SQL += Common.DBStr(Part) + ",";
				SQL += Common.DBStr(Bin) + ",";
				SQL += Common.DBStr(Lot) + ",";
				SQL += mBatch + ",";
				SQL += "99999999.00,'S',current_timestamp,stock.stockid,stock.cost, " + Common.DBStr(Pallet) + " FROM stock WHERE stock.company=" + mStockCompany + " AND stock.depot='" + mStockDepot + "' AND stock.part=" + Common.DBStr(Part);
				SQL += " LIMIT 1; SELECT 0 AS sttake_batch;";

				boolean gotresult = false;
				NodeList nl = ws.runSQL(mURL, mDSN, SQL);
				for (int i = 0; i < nl.getLength(); i++) {
					Node node = nl.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						//Set records retrieved flag
						gotresult = true;
					}
				}

				//Check that a record was obtained
				if (gotresult == false)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//Inform user of failure and clear the lot field ready for a further entry
							Toast.makeText(getBaseContext(), "Unable to add lot", Toast.LENGTH_LONG).show();
							editLot.setText("");
							editLot.requestFocus();
						}
					});
				}
				else
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//Inform user of success and set focus to qty field
							Toast.makeText(getBaseContext(), "Lot is now part of stock take batch", Toast.LENGTH_LONG).show();
							editQty.requestFocus();
						}
					});
				}
			}
			else
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
					}
				});
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//Enable the fields
					setFieldsEnabled(true);
					progressBar1.setVisibility(View.INVISIBLE);
				}
			});
			mLoading = false;
		}
	};

	/**
	 * Read by the nested dialogs, which reach the activity through their context.
	 */
	public String getURL()
	{
		return mURL;
	}

	public String getDSN()
	{
		return mDSN;
	}

	public int getCompany()
	{
		return mCompany;
	}

	public String getDepot()
	{
		return mDepot;
	}

	public int getBatch()
	{
		return mBatch;
	}

	public int getRecount()
	{
		return mRecount;
	}

	/**
	 * Returns the part field's current text, not mPart.
	 */
	public String getPart()
	{
		return editPart.getText().toString();
	}

	/**
	 * Returns the list's bin filter, not the bin field.
	 */
	public String getBin()
	{
		return Bin;
	}

	public int getStockCompany()
	{
		return mStockCompany;
	}

	public String getStockDepot()
	{
		return mStockDepot;
	}

	public boolean getShowRemain()
	{
		return ShowRemain;
	}

	/**
	 * Asks for confirmation before the batch's counts are updated on the server.
	 */
	private void updateCounts()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("Update Counts");
				builder.setMessage("Update counts for snapshot " + mBatch + "?");
				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								UpdateCounts();
							}
						});
				builder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				builder.show();
			}
		});
	}

	private void UpdateCounts()
	{
		// Runs on its own thread rather than t, so other launchers do not interrupt it.
		new Thread(null, UpdateCounts, "Listen").start();
	}

	private Runnable UpdateCounts = new Runnable() {
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			WebService ws = new WebService();

			//Check web service status
			if (ws.checkStatus(mURL, mDSN).equals("0") == true)
			{
				// The update is requested for the source company and depot. -100 is an unknown
				// error, -99 means uncounted items block the update, -1 means only the valid
				// records were updated; any other value is success.
				int Result = ws.StocktakeUpdateCounts(mURL, mDSN, mCompany, mDepot, mBatch);
				if (Result == -100)
				{
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getBaseContext(), "Unknown error. Please try again.", Toast.LENGTH_LONG).show();
						}
					});
				}
				else if (Result == -99)
				{
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle("Update Counts");
							builder.setMessage("This snapshot contains uncounted items. Update disallowed");
							builder.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

							builder.show();
						}
					});
				}
				else if (Result == -1)
				{
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle("Update Counts");
							builder.setMessage("Some of the batches still have allocations or have not been counted.  Please review the remaining batches. Valid records have been updated");
							builder.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

							builder.show();
						}
					});
				}
				else
				{
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle("Update Counts");
							builder.setMessage("Successfully updated counts");
							builder.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										// Success returns the batch with result code 100 and
										// closes the screen once the user dismisses the message.
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();

											//Return the updated batch to the grid
											getBatchCounted(100);

											//Close the current activity
											finish();
										}
									});

							builder.show();
						}
					});
				}
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar1.setVisibility(View.INVISIBLE);
				}
			});
		}
	};

	//Amend the snapshot
	private void amendSnapshot(boolean scan, int requestcode)
	{
		// Request code 2 comes from adding a part, 3 from adding a bin. In method 1 the pallet and
		// bin also go along; request 3 adds the bin and lot, which replace any bin extra already
		// set.
		Intent intent = new Intent(this, StockTakeSnapshot.class);

		intent.putExtra("mURL", mURL);
		intent.putExtra("mDSN", mDSN);
		intent.putExtra("mCompany", mCompany);
		intent.putExtra("mDepot", mDepot);
		intent.putExtra("mUsernum", mUsernum);

		intent.putExtra("mStockCompany", mStockCompany);
		intent.putExtra("mStockDepot", mStockDepot);

		intent.putExtra("part", mPart);
		intent.putExtra("batch", mBatch);

		intent.putExtra("scanned", scan);

		if (mMethod == 1)
		{
			intent.putExtra("pallet", editPallet.getText().toString().toUpperCase());
			intent.putExtra("bin", editBin.getText().toString().toUpperCase());
		}

		if (requestcode == 3)
		{
			intent.putExtra("bin", editBin.getText().toString().toUpperCase());
			intent.putExtra("lot", editLot.getText().toString().toUpperCase());
		}
		startActivityForResult(intent, requestcode);
	}

	/**
	 * Called by the serial number dialog once it has set stbatchids, zerostbatchids and
	 * newSerials; posts them on t.
	 */
	private void SerialSelectionComplete()
	{
		Common.InterruptThread(t);
		t = new Thread(null, serialSelectionComplete, "SerialSelectionComplete");
		t.start();
	}

	/**
	 * Lets the user tick the serial numbers found in the bin and type in new ones, until the
	 * ticked total equals the counted quantity; confirming splits them into counted, zeroed and
	 * new lists for the activity.
	 */
	public static class DialogShowSerialNumbers extends DialogFragment implements
			View.OnClickListener {
		Context mContext;
		Thread t;
		StructStock Stock;
		ProgressBar progressBar1;
		private StockTakeSerialNumbersItemAdapter aa;
		/**
		 * Static and parallel: position i of StbatchesAvail is the stbatchid of position i of
		 * SerialsAvail. Typed serials are appended after the last stbatchid, so they have no id.
		 */
		static ArrayList<String> SerialsAvail;
		static ArrayList<Integer> StbatchesAvail;
		static double QtyRequired = 0.00;
		static LinkedHashMap<Integer, String> SerialsAvailable;
		AlertDialog dialog;
		Button btnCancel, btnConfirm;
		public TextView txtQtySelected;
		TextView txtQtyCounted;
		EditText editSerial;
		int Selected;
		ArrayList<String> Serials;

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			mContext = context;
		}

		/**
		 * Static fields carry the required total and the serial map, so the latest call sets them
		 * for any instance.
		 */
		static DialogShowSerialNumbers newInstance(double QtyRequired, LinkedHashMap<Integer, String> SerialsAvailable) {
			DialogShowSerialNumbers f = new DialogShowSerialNumbers();
			DialogShowSerialNumbers.QtyRequired = QtyRequired;
			DialogShowSerialNumbers.SerialsAvailable = SerialsAvailable;

			// Pass through any arguments.
			Bundle args = new Bundle();

			f.setArguments(args);

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

			//Inflate the dialog
			LayoutInflater inflater = LayoutInflater.from(mContext);
			final View view = inflater.inflate(R.layout.dialog_stock_take_serial_numbers, null);

			//Get the screen fields
			txtQtyCounted = (TextView) view.findViewById(R.id.txt_qty_counted);
			txtQtySelected = (TextView) view.findViewById(R.id.txt_qty_selected);
			btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
			btnCancel = (Button) view.findViewById(R.id.btn_cancel);
			editSerial = (EditText) view.findViewById(R.id.edit_serial_number);

			//Set the counted field to the required quantity
			txtQtyCounted.setText(String.valueOf(QtyRequired));

			Selected = 0;
			Serials = new ArrayList<String>();

			builder.setTitle("Select Serial Numbers");

			SerialsAvail = new ArrayList<String>();
			StbatchesAvail = new ArrayList<Integer>();

			// Copies the map in insertion order into the two parallel lists.
			Iterator<Integer> keySetIterator = SerialsAvailable.keySet().iterator();

			while (keySetIterator.hasNext())
			{
				Integer i = keySetIterator.next();

				StbatchesAvail.add(i);
				SerialsAvail.add(SerialsAvailable.get(i));
			}

			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.cancel();
				}
			});

			btnConfirm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//Before closing the dialog we need to ensure that
					//the total selected qty is equal to the total required qty
					if (Double.parseDouble(txtQtySelected.getText().toString()) != Double.parseDouble(txtQtyCounted.getText().toString()))
					{
						//Issue warning
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("Warning");
						builder.setMessage("Selected quantity does not match the counted quantity");
						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}
						);
						builder.show();
					}
					else
					{
						dialog.cancel();

						ArrayList<Integer> SerialsToUpdate = new ArrayList<Integer>();
						ArrayList<Integer> SerialsToZero = new ArrayList<Integer>();
						ArrayList<String> NewSerials = new ArrayList<String>();
						int i;
						// Example: ids 11, 12 and 13 with 11 and 13 ticked plus typed "SN9" ticked
						// give update [11, 13], zero [12] and new ["SN9"]. Unticked typed serials
						// are dropped.
						for (i = 0; i < aa.CheckStates.size(); i++)
						{
							if (aa.CheckStates.get(i))
							{
								if (StbatchesAvail.size() > i)
									SerialsToUpdate.add(StbatchesAvail.get(i));
								else
									NewSerials.add(SerialsAvail.get(i).toString().toUpperCase());
							}
							else
							{
								if (StbatchesAvail.size() > i)
									SerialsToZero.add(StbatchesAvail.get(i));
							}
						}

						//Set the serial numbers
						((StockTakeInput) mContext).stbatchids = SerialsToUpdate;
						((StockTakeInput) mContext).zerostbatchids = SerialsToZero;
						((StockTakeInput) mContext).newSerials = NewSerials;

						//Post the selection
						((StockTakeInput) mContext).SerialSelectionComplete();
					}
				}
			});

			builder.setView(view);

			progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);

			editSerial.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// A serial typed in is compared after upper-casing; one already in the list is
					// rejected.
					if (!hasFocus) {
						//If there is a value then insert to the array with an enabled state
						if (!editSerial.getText().toString().toUpperCase().equals(""))
						{
							if (SerialsAvail.contains(editSerial.getText().toString().toUpperCase()))
							{
								//Serial number already exists
								Toast.makeText(mContext, "Serial number already exists", Toast.LENGTH_LONG).show();

								editSerial.setText((""));
							}
							else
							{
								//Add record to list
								SerialsAvail.add(editSerial.getText().toString().toUpperCase());
								editSerial.setText("");
								// The new row's tick uses the current size of CheckStates as its
								// index, so it must match the row's position in SerialsAvail for
								// the confirm split to line up.
								aa.CheckStates.put(aa.CheckStates.size(), true);
								aa.Ticked += 1;
								UpdateSelectedCount();
								aa.notifyDataSetChanged();
							}
						}
					}
				}
			});

			editSerial.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
							|| (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_TAB) && event.getAction() == KeyEvent.ACTION_DOWN)) {
						editSerial.clearFocus();
					}
					return true;
				}
			});

			return builder.create();
		}

		@Override
		public void onStart() {
			super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
			dialog = (AlertDialog) getDialog();

			// The list can only be attached once dialog is set, which is why LoadList runs in
			// onStart.
			LoadList();
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.txt_serial_number) {
				//Get the index of the selected row
				int index = (Integer) view.getTag();
			}
		}

		/**
		 * Shows the adapter's running tick count, which the confirm check compares with the
		 * counted total.
		 */
		public void UpdateSelectedCount()
		{
			txtQtySelected.setText(String.valueOf(aa.Ticked));
		}

		private void LoadList()
		{
			// My ArrayAdapter - which adds elements into the list
			aa = new StockTakeSerialNumbersItemAdapter(mContext, R.layout.listview_picking_serial_number_row, SerialsAvail, this, this);

			// Find your ListView
			ListView lv = (ListView) dialog.findViewById(R.id.listview_serial_numbers);

			// Set the empty text for the list
			lv.setEmptyView(dialog.findViewById(R.id.empty_list_item));

			//Apply the adapter to the list view
			lv.setAdapter(aa);
		}
	}

	/**
	 * Posts the serial selection with fn_stbatch_count_serials for the part, bin and pallet,
	 * reports the result and then clears the screen on success.
	 */
	private Runnable serialSelectionComplete = new Runnable() {
		@Override
		public void run()
		{
			//Set loading on to prevent multiple postings
			mLoading = true;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//Disable the fields while working
					setFieldsEnabled(false);

					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			final String Bin = editBin.getText().toString();
			final String Pallet = editPallet.getText().toString().toUpperCase();
			final String Part = Stock.getPart();

			final double Qty;
			String sQty = editQty.getText().toString();
			if (sQty.equals(""))
				Qty = 0.0;
			else
				Qty = Common.ToDouble(editQty.getText().toString());

			WebService ws = new WebService();

			String SQL = "";
			boolean first = true;

			//Build the delimited lists of counted, zeroed and new serials
			String SerialsToUpdate = "";
			first = true;
			// Example: ids [11, 13] become "11~,~13"; an empty list gives "", which is still
			// passed to the function.
			for (int i = 0; i < stbatchids.size(); i++)
			{
				if (first == true)
				{
					first = false;
					SerialsToUpdate = SerialsToUpdate.concat(stbatchids.get(i).toString());
				}
				else
					SerialsToUpdate = SerialsToUpdate.concat("~,~" + stbatchids.get(i).toString());
			}
			first = true;
			String SerialsToZero = "";
			for (int i = 0; i < zerostbatchids.size(); i++)
			{
				if (first == true)
				{
					first = false;
					SerialsToZero = SerialsToZero.concat(zerostbatchids.get(i).toString());
				}
				else
					SerialsToZero = SerialsToZero.concat("~,~" + zerostbatchids.get(i).toString());
			}

			first = true;
			String Serials = "";
			for (int i = 0; i < newSerials.size(); i++)
			{
				if (first == true)
				{
					first = false;
					Serials = Serials + newSerials.get(i);
				}
				else
					Serials = Serials + "~,~" + newSerials.get(i);
			}

			//Post the record to the database and display an appropriate message
			SQL = "SELECT fn_stbatch_count_serials(" + Integer.toString(mStockCompany) + ", " + Common.DBStr(mStockDepot) + ", " + Common.getUsernum() + ", " + Common.DBStr(Part) + ", " + Common.DBStr(Bin) + ", " + Common.DBStr(Pallet) + ", ";
			SQL += Common.DBStr(SerialsToUpdate) + ", " + Common.DBStr(SerialsToZero) + ", " + Common.DBStr(Serials);
			SQL += ", " + Common.DBStr(mInitials);
			// SystemLogging is appended as the literal true or false.
			SQL += ", " + mBatch + ", " + SystemLogging + ") AS counted;";

			boolean gotresult = false;

			if (ws.checkStatus(mURL, mDSN).equals("0") == true)
			{
				//Execute the runSQL method
				NodeList nl = ws.runSQL(mURL, mDSN, SQL);

				Double Counted = 0.0;
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++) {
						Node node = nl.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {

							Element fstElmnt = (Element) node;

							//Get the counted value
							Counted = Double.parseDouble(ws.GetNode(fstElmnt, "counted"));

							//Set records retrieved flag
							gotresult = true;
						}
					}
				}

				//Check that a record was obtained
				if (gotresult == false)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getBaseContext(), "Unable to save record", Toast.LENGTH_LONG).show();
						}
					});
				}
				else
				{
					//Check to see if whole quantity has been counted
					if (Counted == Qty)
					{
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getBaseContext(), "Part has been counted.", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
			else
			{
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
					}
				});
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setFieldsEnabled(true);
					progressBar1.setVisibility(View.INVISIBLE);
					// showRecord is posted before clearScreen, so after a successful post the
					// screen ends cleared.
					showRecord(false, false);
				}
			});

			if (gotresult == true)
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						clearScreen(true);
					}
				});
			}
			mLoading = false;
		}
	};

}
