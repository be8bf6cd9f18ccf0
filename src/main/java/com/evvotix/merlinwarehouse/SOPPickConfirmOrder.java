/*
 * Walks a picker through the selected sales orders one at a time, so they can confirm each order's
 * delivery method, package count, weight and hold-despatch state, then returns the updated list to
 * the caller. onCreate reads the orders and options from the intent extras and the company
 * features. A background thread then fetches the delivery methods, and showRecord fills the screen
 * for the order at index current. Next and Previous write the current order through UpdateOrder on
 * a worker thread, copy the same values into the in-memory order, and move current; leaving at
 * either end returns the list under the extra "Sopheads". The mLoading flag, raised by each
 * background job of the activity, makes the buttons ignore clicks while work runs. The nested
 * DialogPackageBins fills the Bins, Qtys and PackageTypes lists that updateOrder turns into
 * package rows.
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
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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

import androidx.core.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Expects the extras mCompany, mDepot, mURL, mDSN and a non-empty SelectedOrders list, because
 * onCreate reads SelectedOrders.size() and the order at index 0 directly.
 */
public class SOPPickConfirmOrder extends Activity {

	/**
	 * orderThread holds the latest per-order write and is interrupted before the next one starts.
	 * loaderThread is shared by delivery loading, hold-all and completion, so starting any of them
	 * interrupts whichever is still alive.
	 */
	Thread orderThread,secondaryThread,loaderThread;
	private Database db;
	private Integer mCompany;
	private String mDepot;
	private String mURL,mDSN;
	private String salesorders;
	/**
	 * Edited in place as the picker moves through it and handed back whole in the result intent,
	 * so the caller sees every delivery code, package count, flag and weight change made here.
	 */
	private ArrayList<StructSophead> SelectedOrders;
	private StructSophead Sophead;
	/**
	 * Index into SelectedOrders of the order on screen; only the Next and Previous handlers move
	 * it, one step at a time.
	 */
	private int current;
	private Spinner spinDelMethod;
    private EditText editParcels, editWeight;
	private LinearLayout ParcelsLayout,DeliveryLayout,LayoutHoldDespatch,WeightLayout;
	private Button btnNext, btnPrevious;
	private TextView txtPackages;
	private ProgressBar progressBar1;
    /**
     * Raised while a background job or the initial load runs. The Next and Previous handlers do
     * nothing while it is true, and the hold checkbox listener stays quiet so programmatic
     * setChecked calls do not prompt.
     */
    boolean mLoading = false;
	private CheckBox CheckHoldDespatch;

	private List<String> list1 = new ArrayList<String>();
	/**
	 * Shares its name with its type. Entries are kept in the same order as list1, so a spinner
	 * position indexes straight into this list.
	 */
	private ArrayList<StructDelivery> StructDelivery = new ArrayList <StructDelivery>();

	/**
	 * Company serial from the local database; the code compares it against fixed serials to switch
	 * individual behaviours on or off.
	 */
	private int Serial = 0;
	private boolean mConfirmDelivery=true;
	private boolean mCreatePackages=false;
	private boolean mEnterParcels=false;
	private boolean ShowDelNotes=false;
	private boolean ShowOrderNotes=false;
	private boolean ShowPopUpNotes=false;
	private boolean HoldDespatch=false;
	/**
	 * HoldAll and UnholdAll record the answer to the apply-to-all prompt and are read by
	 * showRecord(true) for later orders. First is true from the end of onCreate until the first
	 * Next click, which limits that prompt to the first order.
	 */
	private boolean HoldAll=false, UnholdAll=false, First=false;

	/**
	 * Read as three cases: 1 forces the hold checkbox on, 2 forces it off and also marks
	 * mCompletePackages as loaded, and 0 leaves the checkbox to each order's own flag.
	 */
	private int mCompletePick=0;
	/**
	 * Either empty or a comma-joined list of whole numbers, because onCreate passes the extra
	 * through idList.
	 */
	private String mCompletePackages="";
    /**
     * Parallel lists where row i is a bin, its package quantity and its package type. showRecord
     * swaps in fresh empty lists for each order, and DialogPackageBins adds to the same list
     * objects.
     */
    private List<String> Bins = new ArrayList<>();
    private List<Integer> Qtys = new ArrayList<>();
    private List<String> PackageTypes = new ArrayList<>();
	private boolean mBinValidation=false;
	/**
	 * Together with mAllowDespatch, picks which of the two bit-8 updates is written: a positive
	 * PickLocation with despatch not allowed sets bit 8, and any other combination clears it.
	 */
	private int PickLocation=0;
	private boolean mPackageBins=false;
	private boolean mPackageBinsNoBin = false; // No bin prompt
	private boolean mCarrierLabelDetails=false;
	private boolean mAllowDespatch=false;
	private boolean HoldPicking=false;


	/**
	 * Setup order matters: the extras and Serial must be read before getFeatures, the feature
	 * flags before the layout is shown or hidden, and mLoading must be raised before the first
	 * load so the checkbox listener stays silent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sop_pick_confirm_order);

		// Always starts on the first selected order, whatever order was active in the summary.
		current=0;
		db = new Database(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
            mCompany = extras.getInt("mCompany");
            mDepot = extras.getString("mDepot");
			mURL=extras.getString("mURL");
			mDSN=extras.getString("mDSN");
			SelectedOrders = extras.getParcelableArrayList("SelectedOrders");
			salesorders=extras.getString("salesorders","");
			mConfirmDelivery = extras.getBoolean("confirmDelivery",true);
			mCompletePick = extras.getInt("CompletePick",0);
			// idList reduces the extra to bare comma-separated numbers, or to "" if any piece
			// fails to parse; the result is placed directly inside the IN (...) clauses of the
			// package-loaded update.
			mCompletePackages = idList(extras.getString("CompletePackages",""));
			PickLocation = extras.getInt("PickLocation",0);
			mAllowDespatch = extras.getBoolean("AllowDespatch",false);
			HoldPicking = extras.getBoolean("HoldPicking",false);
		}

		spinDelMethod=(Spinner)findViewById(R.id.spin_del_method);
		editParcels = (EditText) findViewById(R.id.edit_packages);
		ParcelsLayout = (LinearLayout)findViewById(R.id.layout_packages);
		DeliveryLayout = (LinearLayout)findViewById(R.id.layout_delivery);
		WeightLayout = (LinearLayout)findViewById(R.id.layout_weight);
		LayoutHoldDespatch = (LinearLayout)findViewById(R.id.layout_hold_despatch);
		CheckHoldDespatch = (CheckBox)findViewById(R.id.check_hold_despatch);
		txtPackages = (TextView)findViewById(R.id.txt_packages);
		editWeight = (EditText) findViewById(R.id.edit_weight);

		// Get preferences
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// These three preferences decide whether the notes menu item is visible and whether a
		// notes popup appears when moving forward to a new order.
		ShowDelNotes = sharedPref.getBoolean("show_del_notes", false);
		ShowOrderNotes = sharedPref.getBoolean("show_order_notes", false);
		ShowPopUpNotes = sharedPref.getBoolean("show_pop_up_notes", false);

        // Must run before getFeatures, which compares Serial to decide mPackageBins and
        // mPackageBinsNoBin; called earlier it would still see 0.
        Serial = db.getCompanySerial(mCompany);
		getFeatures();

        // The packages field is shown for serials 1154, 1147 and 1485, and whenever package
        // creation or carrier label details are on, since both of those writes use the parcel
        // count.
        if(Serial==1154 || Serial==1147 || Serial==1485 || mCreatePackages || mCarrierLabelDetails){
            mEnterParcels=true;
        }else{
            mEnterParcels=false;
        }


		if(!mCarrierLabelDetails){ WeightLayout.setVisibility(View.GONE); }
		if(!mEnterParcels){ ParcelsLayout.setVisibility(View.GONE); }
		else{
            // In package-creation mode the field starts empty, so the Next check forces a count to
            // be entered for picked orders. With package bins the field is disabled, the count can
            // only come from the bins dialog, and the underlined label is what opens that dialog.
            if(mCreatePackages){
				txtPackages.setText("Packages");
                editParcels.setText("");
				// mBinValidation makes the bins dialog check each typed bin against the server; it
				// is set only in package-bin mode and only when the depot's bin-validation value
				// is non-zero.
				if(mPackageBins){
					editParcels.setEnabled(false);
                    if(Serial==1058) { spinDelMethod.setEnabled(false); }
					txtPackages.setText(Html.fromHtml("<u>Packages</u>"));
					if(db.getBinvalidation(mCompany,mDepot)!=0){mBinValidation = true;}
				}
			}
		}
		if(!mConfirmDelivery){ DeliveryLayout.setVisibility(View.GONE); }
		// With the hold feature on and HoldPicking requested, the box starts ticked; with the
		// feature off the whole hold row is hidden and HHTFlag stays 0 on every write.
		if(HoldDespatch) {
            if(HoldPicking) { CheckHoldDespatch.setChecked(true); } // Hold all for picking
		}else {LayoutHoldDespatch.setVisibility(View.GONE);}

		progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);

		// Prompts only on the first order, when there is more than one order, and outside loading.
		// "Yes" sets HoldAll or UnholdAll, which showRecord(true) then applies to each later order
		// as Next reaches it; "No" clears both. The current order simply uses the box's own state.
		CheckHoldDespatch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, final boolean checked) {
				if(HoldDespatch && First && SelectedOrders.size()>1 && !mLoading){
					AlertDialog.Builder builder = new AlertDialog.Builder(SOPPickConfirmOrder.this);
					if(checked){
						builder.setTitle("Hold Despatch");
						builder.setMessage("Hold despatch for all orders?");
					}else{
						builder.setTitle("Despatch");
						builder.setMessage("Clear hold flag for all orders?");
					}
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							if(checked){
								HoldAll=true;
							}else{
								UnholdAll=true;
							}
						}
					});

					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							HoldAll=false;
							UnholdAll=false;
						}
					});
					builder.show();
				}
			}
		});

		// Opens the bins dialog only in package-bin mode. It is non-cancelable, so it closes only
		// through its own Confirm, Cancel or list-row taps.
		txtPackages.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                if(mPackageBins) {
                    DialogFragment newFragment = DialogPackageBins.newInstance();
                    newFragment.setCancelable(false);
                    newFragment.show(getFragmentManager(), "dialog");
                }
            }
        });

		// For serial 1058 in package mode, a method whose loading flag is 0 hides the packages
		// row, forces "0" and empties the pending bin rows, so Next sends no package. Otherwise
		// the row is shown: an unpicked order gets "0", and a picked one gets "" so a count must
		// be entered.
		spinDelMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> spin, View selectedItem, int position, long id) {
				if(position>-1 && mCreatePackages && Serial == 1058){
					// Hide packages if requested
					if(StructDelivery.get(position).getFlagLoading()==0) {
                        ParcelsLayout.setVisibility(View.GONE);
                        editParcels.setText("0");
						Bins.clear();
						Qtys.clear();
                        PackageTypes.clear();
					}else{
						ParcelsLayout.setVisibility(View.VISIBLE);
						if(current>-1 && SelectedOrders !=null && SelectedOrders.get(current).getPicked()==0){
							editParcels.setText("0");
						}else{
							editParcels.setText("");
						}
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> spin) {
				// Do nothing
			}
		});

		btnNext = (Button) findViewById(R.id.btn_next);
		if(SelectedOrders.size()==1){btnNext.setText("Done");}
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                if(!mLoading) {
                    // Blocks Next when package creation is on, the order's picked value is 1 and
                    // no count is entered, or when carrier details are on and the weight is blank.
                    // Because showRecord always writes a number such as "0.0" into the weight, the
                    // weight check only fires if the picker clears it.
                    if (mCreatePackages && editParcels.getText().toString().equals("") && SelectedOrders.get(current).getPicked() == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), "Enter number of packages", Toast.LENGTH_LONG).show();
                            }
                        });
                        editParcels.requestFocus();
                    } else if(mCarrierLabelDetails && editWeight.getText().toString().equals("")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), "Enter weight", Toast.LENGTH_LONG).show();
                            }
                        });
                        editWeight.requestFocus();
                    }else {
                        // Falls back to a freshly built StructDelivery when there are no methods
                        // or nothing is selected, so the getters below always have an object to
                        // read.
                        StructDelivery Delivery = new StructDelivery();
                        if (StructDelivery != null && StructDelivery.size() > 0 && spinDelMethod.getSelectedItemPosition() > -1) {
                            Delivery = StructDelivery.get(spinDelMethod.getSelectedItemPosition());
                        }
                        // 4 is the same hold bit that the flag arithmetic below tests with & 4; an
                        // unticked box or a disabled feature sends 0.
                        int HHTFlag = 0;
                        if (HoldDespatch && CheckHoldDespatch.isChecked()) {
                            HHTFlag = 4;
                        }
                        // Cleared on the first Next so the apply-to-all prompt cannot be offered
                        // again for later orders.
                        First = false;
                        // Writes only when there is something to save. For example, in
                        // confirm-delivery mode with no other features and the spinner still on
                        // the order's existing code, the condition is false and no update thread
                        // starts; any packages, hold or carrier mode always writes.
                        if (((mConfirmDelivery && Delivery.getDeliveryid() != 0 && Delivery.getCode() != SelectedOrders.get(current).getDeliveryCode()) || mEnterParcels || HoldDespatch || mCarrierLabelDetails)) {
                            UpdateOrder(SelectedOrders.get(current).getSopheadid(), Delivery.getCode(), Common.ToInteger(editParcels.getText().toString()), HHTFlag, Common.ToDouble(editWeight.getText().toString()));
                            // The in-memory order is updated right after the write is queued, so
                            // the returned list and a later visit to this order show the new
                            // values even if the server write was skipped.
                            if (mConfirmDelivery && Delivery.getDeliveryid() != 0) {
                                SelectedOrders.get(current).setDeliveryCode(Delivery.getCode());
                            }
                            if (mEnterParcels) {
                                SelectedOrders.get(current).setPackages(Common.ToInteger(editParcels.getText().toString()));
                            }

                            if (HoldDespatch) {
                                // Bit 4 is added only when clear and removed only when set. An
                                // order flag of 2 with the box ticked becomes 6; a flag of 6
                                // unticked becomes 2; ticking an order already at 6 leaves it at
                                // 6.
                                if (HHTFlag == 4 && (SelectedOrders.get(current).getHHTFlag() & 4) == 0) {
                                    // Enable hold despatch
                                    SelectedOrders.get(current).setHHTFlag(SelectedOrders.get(current).getHHTFlag() + 4);
                                }
                                if (HHTFlag == 0 && (SelectedOrders.get(current).getHHTFlag() & 4) == 4) {
                                    // Remove hold despatch
                                    SelectedOrders.get(current).setHHTFlag(SelectedOrders.get(current).getHHTFlag() - 4);
                                }
                            }

							// Slot 3 of the label fields is the weight, the same slot showRecord
							// reads, so the edit survives going back to this order.
							if(mCarrierLabelDetails && SelectedOrders.get(current).getLabelFields()!=null && SelectedOrders.get(current).getLabelFields().size()>3) {
								// Update carrier label details weight
								SelectedOrders.get(current).getLabelFields().set(3, editWeight.getText().toString());
							}
                        }
                        // On the last order, CompleteOrders starts the package-loaded update on
                        // its own thread and finish follows straight away; the list goes back
                        // under "Sopheads".
                        if (current == (SelectedOrders.size() - 1)) {
                            CompleteOrders(); //Blank off screen
                            Intent data = new Intent();
                            data.putParcelableArrayListExtra("Sopheads", SelectedOrders);
                            setResult(RESULT_CANCELED, data);
                            finish();
                        } else {
                            // The screen is cleared before current moves, and showRecord(true)
                            // then fills the next order with the notes popup and HoldAll or
                            // UnholdAll applied.
                            clearScreen();
                            current = current + 1;
                            showRecord(true);
                            if (current == SelectedOrders.size() - 1) { btnNext.setText("Done"); }
                            btnPrevious.setText("Previous");
							// In package mode Previous is disabled after the first advance, and
							// its handler only acts at index 0, so there is no path back to an
							// order whose packages were already sent.
							if(mCreatePackages){
								btnPrevious.setEnabled(false);
							}
                        }
                    }
                }
			}
		});
		btnPrevious = (Button) findViewById(R.id.btn_previous);
		btnPrevious.setText("Back to Summary");
		btnPrevious.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                if(!mLoading) {
                    // In package mode this button only leaves, and only from the first order; the
                    // current order is not written here.
                    if(mCreatePackages){
                        if(current==0){
							Intent data = new Intent();
							data.putParcelableArrayListExtra("Sopheads",SelectedOrders);
							setResult(RESULT_OK, data);
							finish();
						}
                    }else{
                        StructDelivery Delivery = new StructDelivery();
                        if (StructDelivery != null && StructDelivery.size() > 0 && spinDelMethod.getSelectedItemPosition() > -1) {
                            Delivery = StructDelivery.get(spinDelMethod.getSelectedItemPosition());
                        }
                        int HHTFlag = 0;
                        if (HoldDespatch && CheckHoldDespatch.isChecked()) { HHTFlag = 4; }
                        if ((mConfirmDelivery && Delivery.getDeliveryid() != 0
                                && Delivery.getCode() != SelectedOrders.get(current).getDeliveryCode()) || mEnterParcels || HoldDespatch || mCarrierLabelDetails) {
                            UpdateOrder(SelectedOrders.get(current).getSopheadid(),Delivery.getCode(), Common.ToInteger(editParcels.getText().toString()),HHTFlag, Common.ToDouble(editWeight.getText().toString()));
                            if(mConfirmDelivery && Delivery.getDeliveryid()!=0) {
                                SelectedOrders.get(current).setDeliveryCode(Delivery.getCode());
                            }
                            if(mEnterParcels) {
                                SelectedOrders.get(current).setPackages(Common.ToInteger(editParcels.getText().toString()));
                            }

                            if(HoldDespatch) {
                                if (HHTFlag == 4 && (SelectedOrders.get(current).getHHTFlag() & 4) == 0) {
                                    // Enable hold despatch
                                    SelectedOrders.get(current).setHHTFlag(SelectedOrders.get(current).getHHTFlag() + 4);
                                }
                                if (HHTFlag == 0 && (SelectedOrders.get(current).getHHTFlag() & 4) == 4) {
                                    // Remove hold despatch
                                    SelectedOrders.get(current).setHHTFlag(SelectedOrders.get(current).getHHTFlag() - 4);
                                }
                            }

							if(mCarrierLabelDetails && SelectedOrders.get(current).getLabelFields()!=null && SelectedOrders.get(current).getLabelFields().size()>3) {
								// Update carrier label details weight
								SelectedOrders.get(current).getLabelFields().set(3, editWeight.getText().toString());
							}
                        }
                        // At the first order the button reads "Back to Summary" and returns
                        // RESULT_OK with the list; otherwise it steps back without the notes popup
                        // or the apply-to-all values.
                        if (current == 0) {
                            Intent data = new Intent();
                            data.putParcelableArrayListExtra("Sopheads",SelectedOrders);
                            setResult(RESULT_OK, data);
                            finish();
                        } else {
                            clearScreen();
                            current = current - 1;
                            showRecord(false);
                            // Back on the first order the label and enabled state are restored,
                            // matching the state set in onCreate.
                            if (current == 0) {
                                btnPrevious.setText("Back to Summary");
                                btnPrevious.setEnabled(true);
                            }
                            btnNext.setText("Next");
                        }
                    }
                }
			}
		});

		// First allows the apply-to-all prompt for the first order. mLoading is raised before
		// loading so the setChecked calls made during the load do not fire that prompt.
		First=true;
		mLoading=true;
		// In hold-picking mode the delivery methods are never loaded: every order is put on hold
		// in one batch and the activity finishes.
		if(HoldPicking){
			HoldPicking();
		}else {
			// When completing a pick the hold state comes from mCompletePick alone, so the box is
			// locked for the whole run.
			if(mCompletePick>0){
				CheckHoldDespatch.setEnabled(false); // Can't hold despatch when completing picking
			}
			LoadDeliveryMethods();
		}
	}
	
	/**
	 * On first start this runs before the delivery list arrives, so no method matches and the
	 * spinner gets -1. The loader's own showRecord(true) then selects the right method and may
	 * show the notes popup.
	 */
	@Override
	public void onResume() {
		super.onResume();
		showRecord(false);
	}
	
	/**
	 * Serial 1290 gets a red notes icon; visibility is decided separately in onPrepareOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		getMenuInflater().inflate(R.menu.activity_sop_pick_confirm_order, menu);
		if(Serial==1290){
			menu.findItem(R.id.menu_order_notes).setIcon(R.drawable.contact_notes_red);
		}
		return true;
	}
		
	/**
	 * The activity owns this Database instance and closes it here; the bins dialog opens and
	 * closes its own.
	 */
	@Override
	public void  onDestroy() {
		super.onDestroy();
        if(db != null) { db.closeDB(); }
	}
	
	/**
	 * Hides notes when both preferences are off, or when neither enabled kind has text for the
	 * current order. For example, order notes on but empty and delivery notes off gives true on
	 * both sides, so the item is hidden. showRecord re-runs this through invalidateOptionsMenu for
	 * each order.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Disable notes if switched off
		if(!ShowDelNotes && !ShowOrderNotes) {
            menu.findItem(R.id.menu_order_notes).setVisible(false);
        }
        if(SelectedOrders != null) { if (SelectedOrders.size() > current && SelectedOrders.get(current) != null) {
            if ((!ShowOrderNotes || SelectedOrders.get(current).getOrderNotes().equals("")) && (!ShowDelNotes || SelectedOrders.get(current).getDelNotes().equals(""))) {
                menu.findItem(R.id.menu_order_notes).setVisible(false);
            }
        }}
		return true;
	}

	/**
	 * Home returns RESULT_OK straight away without writing the current order's unsaved edits.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent data = new Intent();
			data.putParcelableArrayListExtra("Sopheads",SelectedOrders);
			setResult(RESULT_OK, data);
			finish();
			return true;
		case R.id.menu_order_notes:
			// Show popup message of the order notes
            if((ShowOrderNotes && !SelectedOrders.get(current).getOrderNotes().equals("")) || (ShowDelNotes && !SelectedOrders.get(current).getDelNotes().equals(""))) {
                DialogFragment newFragment = SOPPickOrder.DialogOrderNotes.newInstance(SelectedOrders.get(current).getOrderNotes(), SelectedOrders.get(current).getDelNotes(), false);
                newFragment.show(getFragmentManager(), "dialog");
            }
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Back acts exactly like the Previous button: it saves and steps back, or leaves from the
	 * first order, and in package mode it only leaves from index 0.
	 */
	public void onBackPressed() {
		btnPrevious.performClick();
	}
	
	/**
	 * Feature 274 turns on package creation, and within it package bins for serials 1058, 1484,
	 * 1041 and 1493. Feature 332 turns on the hold checkbox and feature 500 turns on carrier label
	 * details. Serial must already be loaded.
	 */
	private void getFeatures(){
		if (db.isFeatureActive(mCompany,274)){mCreatePackages = true;
            if (Serial == 1058 || Serial == 1484 || Serial == 1041 || Serial == 1493) { // Fully validate package bins
                mPackageBins = true;
                if (Serial == 1041) {
                    mPackageBinsNoBin=true;
                } // No bin prompt
            }
        }
		if (db.isFeatureActive(mCompany,332)){HoldDespatch = true;}
		if (db.isFeatureActive(mCompany,500)){mCarrierLabelDetails = true;}
	}
		
	/**
	 * Fills every field from SelectedOrders[current]. DisplayMessage is true only when moving
	 * forward or after the initial load; it allows the notes popup and lets HoldAll or UnholdAll
	 * override the order's own hold bit.
	 */
	private void showRecord(boolean DisplayMessage) {
		
		TextView txtSalesOrder = (TextView) findViewById(R.id.txt_sales_order);
		TextView txtAccount = (TextView) findViewById(R.id.txt_account);
		TextView txtName = (TextView) findViewById(R.id.txt_name);
		TextView txtAdd1 = (TextView) findViewById(R.id.txt_add1);
		TextView txtAdd2 = (TextView) findViewById(R.id.txt_add2);
		TextView txtCity = (TextView) findViewById(R.id.txt_city);
		TextView txtCounty = (TextView) findViewById(R.id.txt_county);
		TextView txtPostcode = (TextView) findViewById(R.id.txt_postcode);
		TextView txtDueDate = (TextView) findViewById(R.id.txt_due_date);
		TextView txtRoute = (TextView) findViewById(R.id.txt_route);
        double Weight=0;
		
		txtSalesOrder.setText(SelectedOrders.get(current).getSalesOrder());
		txtAccount.setText(SelectedOrders.get(current).getDelAccount());
		txtName.setText(SelectedOrders.get(current).getDelName());
		txtAdd1.setText(SelectedOrders.get(current).getDelAdd1());
		txtAdd2.setText(SelectedOrders.get(current).getDelAdd2());
		txtCity.setText(SelectedOrders.get(current).getDelCity());
		txtCounty.setText(SelectedOrders.get(current).getDelCounty());
		txtPostcode.setText(SelectedOrders.get(current).getDelPostcode());
		txtDueDate.setText(SelectedOrders.get(current).getDueDate());
		txtRoute.setText(SelectedOrders.get(current).getRouteName());

		// With no break, the last match wins: codes [5,7,5] with an order code of 5 give position
		// 2, and no match leaves -1.
		int DeliveryPos=-1;
		for (int i = 0; i <StructDelivery.size(); i++ ) {
			if(StructDelivery.get(i).getCode() == SelectedOrders.get(current).getDeliveryCode()){
				DeliveryPos = i;
			}
		}
		
		spinDelMethod.setSelection(DeliveryPos);
		// Outside package mode the stored package count is shown. In package mode the field keeps
		// whatever clearScreen or the 1058 branch below left in it.
		if(!mCreatePackages){
			editParcels.setText(String.valueOf(SelectedOrders.get(current).getPackages()));
		}
		// Same show-or-hide rule as the spinner listener, applied here because setSelection may
		// not fire that listener when the position does not change.
		if(DeliveryPos>-1 && mCreatePackages && Serial==1058){
			// Hide packages if requested
			if(StructDelivery.get(DeliveryPos).getFlagLoading()==0) {
                ParcelsLayout.setVisibility(View.GONE);
                editParcels.setText("0");
			}else{
				ParcelsLayout.setVisibility(View.VISIBLE);
				if(SelectedOrders.get(current).getPicked()==0){
					editParcels.setText("0");
				}else{
					editParcels.setText("");
				}
			}
		}
		// Order of precedence: mCompletePick 2, or UnholdAll on a forward move, unticks; otherwise
		// HoldAll on a forward move, bit 4 set on the order, or mCompletePick 1 ticks. For
		// example, an order flag of 6 with UnholdAll moving forward ends unticked.
		if(HoldDespatch) {
			if(mCompletePick==2 || (DisplayMessage && UnholdAll)) {
				CheckHoldDespatch.setChecked(false);
			}else if(DisplayMessage && HoldAll || (SelectedOrders.get(current).getHHTFlag() & 4) == 4 || mCompletePick==1) {
				CheckHoldDespatch.setChecked(true);
			}else{
				CheckHoldDespatch.setChecked(false);
			}
		}

		// The weight comes from label slot 3 when present, else 0, so the field shows "0.0" for
		// orders without carrier details.
		if(mCarrierLabelDetails && SelectedOrders.get(current).getLabelFields()!=null && SelectedOrders.get(current).getLabelFields().size()>3) {
			// Use weight from carrier label details
			Weight = Common.ToDouble(SelectedOrders.get(current).getLabelFields().get(3));
		}
        editWeight.setText(String.valueOf(Weight));

		// Makes onPrepareOptionsMenu run again so the notes item matches the newly shown order.
		invalidateOptionsMenu();
		
		// Pops up only when moving forward and when an enabled kind of note has text; any
		// exception from showing it is swallowed.
		if((ShowPopUpNotes && DisplayMessage) && ((!SelectedOrders.get(current).getOrderNotes().equals("") && ShowOrderNotes)
				|| (!SelectedOrders.get(current).getDelNotes().equals("") && ShowDelNotes))) {
			// Show popup message of the order notes
			DialogFragment newFragment = SOPPickOrder.DialogOrderNotes.newInstance(SelectedOrders.get(current).getOrderNotes(), SelectedOrders.get(current).getDelNotes(), false);
			try{
				newFragment.setCancelable(false);
				newFragment.show(getFragmentManager(), "dialog");	
			}catch(Exception ex){
				// Do nothing
			}
		}
        // New empty lists for each order, so bin rows never carry over. A write already queued
        // keeps its own copies made in UpdateOrder.
        Bins = new ArrayList<>();
        Qtys = new ArrayList<>();
		PackageTypes = new ArrayList<>();
		// Ends the loading window opened in onCreate or by the load thread, which lets the buttons
		// and the hold prompt work again.
		mLoading=false;
	}
	
	/**
	 * Interrupts any still-running job on the shared loaderThread, then starts the delivery-method
	 * load on a new thread.
	 */
	private void LoadDeliveryMethods() {
		if (loaderThread != null && loaderThread.isAlive()) { loaderThread.interrupt(); }
		loaderThread = new Thread(null, LoadDeliveryMethods, "LoadDeliveryMethods");
		loaderThread.start();
	}

	/**
	 * The server list is used only when checkStatus replies "0". An empty result, whether skipped
	 * or returned, falls back to the locally stored methods. The spinner is then rebuilt and the
	 * record shown with DisplayMessage true.
	 */
	private Runnable LoadDeliveryMethods = new Runnable() {
		public void run() {
	    	mLoading=true;
			runOnUiThread(new Runnable () {
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
				}
			});
			
			// list1 is emptied before refilling so running the load again does not duplicate the
			// spinner entries.
			list1.clear();
			WebService DatabaseConn = new WebService();
			String CheckReply = DatabaseConn.checkStatus(mURL,mDSN);
			if(CheckReply.equals("0")) {
				StructDelivery = (ArrayList<StructDelivery>) DatabaseConn.getAllDelivery(mURL, mDSN, mCompany);
			}

			if(StructDelivery.size()==0){
				StructDelivery = (ArrayList<StructDelivery>) db.getAllDelivery(false);	
			}
			runOnUiThread(new Runnable () {
				public void run() {
					LoadDelMethods();
					progressBar1.setVisibility(View.INVISIBLE); 
					showRecord(true);
				}
			});
			mLoading=false;
		}
	};
	
	/**
	 * Builds the spinner from the names in StructDelivery in list order, which keeps spinner
	 * positions equal to StructDelivery indexes.
	 */
	private void LoadDelMethods(){
		for (int index = 0; index < StructDelivery.size(); index++) {
			list1.add(StructDelivery.get(index).getName());
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), R.layout.spinner_item, list1); 
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinDelMethod.setAdapter(adapter);
	}
	
	/**
	 * Puts every selected order on hold in one batch. It disables the inputs, builds the SQL for
	 * all orders, sends it only if the server answers "0" and the batch is non-empty, logs a task,
	 * and always finishes with the updated list.
	 */
	private Runnable updateAllOrders = new Runnable() {
		public void run() {
	    	mLoading=true;
			runOnUiThread(new Runnable () {
				public void run() {
					setFieldsEnabled(false);
					btnPrevious.setEnabled(false);
					btnNext.setEnabled(false);
					CheckHoldDespatch.setEnabled(false);
					progressBar1.setVisibility(View.VISIBLE);
				}
			});
			
			String SQL = "";
			String SalesOrderList="";
			// This local First shadows the field of the same name and only controls the comma
			// separator in SalesOrderList.
			boolean First=true;
			for(int i=0;i<SelectedOrders.size();i++) {
				if(HoldDespatch) {
					// Sets bit 8 only when bit 2 is set and 8 is not: flag 2 becomes 10, while 0
					// and 10 stay as they are. The other branch only clears bit 8, so 10 becomes
					// 2.
					if(PickLocation>0 && !mAllowDespatch) {
						SQL +=  "SELECT 0 AS tmp; UPDATE sophead SET hht_flag = CASE WHEN (hht_flag & 8) = 8 OR (hht_flag & 2) = 0 THEN hht_flag ELSE hht_flag + 8 END WHERE sopheadid = " + SelectedOrders.get(i).getSopheadid() + ";";
					}else {
						SQL += "SELECT 0 AS tmp; UPDATE sophead SET hht_flag = CASE WHEN (hht_flag & 8) = 8 THEN hht_flag - 8 ELSE hht_flag END WHERE sopheadid = " + SelectedOrders.get(i).getSopheadid() + ";";
					}
					// Adds the hold bit only when clear, for example 2 becomes 6 and 6 stays 6.
					SQL += "UPDATE sophead SET hht_flag = CASE WHEN (hht_flag & 4) = 0 THEN hht_flag + 4 ELSE hht_flag END WHERE sopheadid = " + SelectedOrders.get(i).getSopheadid() + ";";
				}
				// Each in-memory order gets bit 4 whether or not the hold feature produced SQL for
				// it.
				if((SelectedOrders.get(i).getHHTFlag() & 4) == 0) {
					SelectedOrders.get(i).setHHTFlag(SelectedOrders.get(i).getHHTFlag() + 4);
				}
				if(First){
					SalesOrderList += SelectedOrders.get(i).getSalesOrder();
					First=false;
				}else{
					SalesOrderList += "," + SelectedOrders.get(i).getSalesOrder();
				}
			}
			
			WebService DatabaseConn = new WebService();
			String CheckReply = DatabaseConn.checkStatus(mURL,mDSN);
			// An empty batch, which happens when the hold feature is off, skips the server write,
			// the task log and the package update.
			if(CheckReply.equals("0") && !SQL.equals("")){
				DatabaseConn.runSQL(mURL,mDSN,SQL);
				
				// Update tasks
				Calendar c = Calendar.getInstance();
				// The task text is the local time in day/month/year 24-hour form, two spaces, then
				// the delivery account of the first selected order.
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				String formattedDate = df.format(c.getTime());
				db.tasksInsert(mCompany,mDepot,Common.getUsernum(),1,SalesOrderList,formattedDate + "  " + SelectedOrders.get(0).getDelAccount());

				DatabaseConn = new WebService();
				// Runs only for mCompletePick 2 with package ids present; each listed package is
				// given adesheadid -1 and the current time as its loaded date.
				if(mCompletePick==2 && !mCompletePackages.equals("")){
					// Update packages as now loaded
					SQL = "SELECT TRUE; UPDATE soppackagehead SET adesheadid = -1, date_loaded = CURRENT_TIMESTAMP WHERE soppackageheadid IN (" + mCompletePackages + ");";
					CheckReply = DatabaseConn.checkStatus(mURL,mDSN);
					if(CheckReply.equals("0")) {
						DatabaseConn.runSQL(mURL, mDSN, SQL);
					}else{
						runOnUiThread(new Runnable () {			
							public void run() {
								Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}

			// finish always runs on the UI thread after the server work, with the list including
			// the bit-4 changes.
			runOnUiThread(new Runnable () {
				public void run() {
					Intent data = new Intent();
					data.putParcelableArrayListExtra("Sopheads",SelectedOrders);
					// Hold-all and Done finish with RESULT_CANCELED, while leaving through the
					// summary or home uses RESULT_OK.
					setResult(RESULT_CANCELED, data);
					finish();
				}
			});
			mLoading=false;
		}
	};
	
	/**
	 * Shares loaderThread with the other loaders, so this interrupts any load still in progress.
	 */
	private void UpdateAllOrders() {
		if (loaderThread != null && loaderThread.isAlive()) { loaderThread.interrupt(); }
		loaderThread = new Thread(null, updateAllOrders, "UpdateAllOrders");
		loaderThread.start();
	}
	
	/**
	 * Runs only the package-loaded update used when finishing on the last order; it does nothing
	 * on the server unless mCompletePick is 2 and package ids were given.
	 */
	private Runnable CompleteOrders = new Runnable() {
		public void run() {
	    	mLoading=true;
			runOnUiThread(new Runnable () {
				public void run() {
					setFieldsEnabled(false);
					progressBar1.setVisibility(View.VISIBLE);
				}
			});
			
			WebService DatabaseConn = new WebService();
			String CheckReply;

			String SQL;
			if(mCompletePick==2 && !mCompletePackages.equals("")){
				// Update packages as now loaded
				SQL = "SELECT TRUE; UPDATE soppackagehead SET adesheadid = -1, date_loaded = CURRENT_TIMESTAMP WHERE soppackageheadid IN (" + mCompletePackages + ");";
				CheckReply = DatabaseConn.checkStatus(mURL,mDSN);
				if(CheckReply.equals("0")) {
					DatabaseConn.runSQL(mURL, mDSN, SQL);
				}else{
					runOnUiThread(new Runnable () {
						public void run() {
							Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
						}
					});
				}
			}

			runOnUiThread(new Runnable () {
				public void run() {
					setFieldsEnabled(true);
					clearScreen(); //Blank off screen
					progressBar1.setVisibility(View.INVISIBLE);
				}
			});
			mLoading=false;
		}
	};
	
	/**
	 * Started from Next on the last order, just before the activity finishes.
	 */
	private void CompleteOrders() {
		if (loaderThread != null && loaderThread.isAlive()) { loaderThread.interrupt(); }
		loaderThread = new Thread(null, CompleteOrders, "CompleteOrders");
		loaderThread.start();
	}
	
	/**
	 * Blanks the address fields, packages and spinner between orders; the weight and hold checkbox
	 * are left for showRecord to overwrite.
	 */
	private void clearScreen() {
				
		TextView txtSalesOrder = (TextView) findViewById(R.id.txt_sales_order);
		TextView txtAccount = (TextView) findViewById(R.id.txt_account);
		TextView txtName = (TextView) findViewById(R.id.txt_name);
		TextView txtAdd1 = (TextView) findViewById(R.id.txt_add1);
		TextView txtAdd2 = (TextView) findViewById(R.id.txt_add2);
		TextView txtCity = (TextView) findViewById(R.id.txt_city);
		TextView txtCounty = (TextView) findViewById(R.id.txt_county);
		TextView txtPostcode = (TextView) findViewById(R.id.txt_postcode);
		TextView txtDueDate = (TextView) findViewById(R.id.txt_due_date);
		TextView txtRoute = (TextView) findViewById(R.id.txt_route);
		
		txtSalesOrder.setText("");
		txtAccount.setText("");
		txtName.setText("");
		txtAdd1.setText("");
		txtAdd2.setText("");
		txtCity.setText("");
		txtCounty.setText("");
		txtPostcode.setText("");
		txtDueDate.setText("");
		txtRoute.setText("");
		editParcels.setText("");
		spinDelMethod.setSelection(-1);
	}
	
	/**
	 * The packages field stays disabled in package-bin mode and the spinner always stays disabled
	 * for serial 1058, whatever enabled says; the hold checkbox is not touched here.
	 */
	private void setFieldsEnabled(boolean enabled) {
		if(mPackageBins){
			editParcels.setEnabled(false);
		}else{
			editParcels.setEnabled(enabled);
		}
        if(Serial==1058){ spinDelMethod.setEnabled(false); } else { spinDelMethod.setEnabled(enabled); }
	}

	/**
	 * Hold-picking mode is simply the hold-all batch run at startup.
	 */
	private void HoldPicking() {
		UpdateAllOrders();
	}

	/**
	 * Trims each comma piece, drops empty ones and re-prints each as a long. For example " 12,
	 * 034,," gives "12,34", while any non-numeric piece such as "12,x" turns the whole result into
	 * "".
	 */
	private static String idList(String ids) {
		if (ids == null) { return ""; }
		StringBuilder sb = new StringBuilder();
		for (String part : ids.split(",")) {
			String id = part.trim();
			if (id.isEmpty()) { continue; }
			try {
				long value = Long.parseLong(id);
				if (sb.length() > 0) { sb.append(","); }
				sb.append(value);
			} catch (NumberFormatException e) {
				return "";
			}
		}
		return sb.toString();
	}

	/**
	 * Interrupts the previous order write through Common.InterruptThread, then starts a new thread
	 * carrying this call's values.
	 */
	private void UpdateOrder(final int sopheadid, final int delivery, final int parcels, final int hhtflag, final double weight) {
		Common.InterruptThread(orderThread);

		// The order values are copied at click time, and so are Bins, Qtys and PackageTypes.
		class UpdateDelMethod implements Runnable{
		    int sopheadid;
			int delivery;
			int parcels;
			int hhtflag;
			double weight;
			/**
			 * Copied when UpdateDelMethod is constructed on the UI thread, before Next or Previous
			 * calls showRecord, which swaps in new empty lists straight afterwards.
			 */
			List<String> bins = new ArrayList<>(Bins);
			List<Integer> qtys = new ArrayList<>(Qtys);
			List<String> types = new ArrayList<>(PackageTypes);
			
	        UpdateDelMethod(int sopheadid, int delivery, int parcels, int hhtflag, double weight) {
	        	this.sopheadid = sopheadid;
	        	this.delivery = delivery;
	            this.parcels = parcels;
	            this.hhtflag = hhtflag;
	            this.weight = weight;
	        }
	        public void run() {
	            updateOrder(this.sopheadid,this.delivery,this.parcels, this.hhtflag, this.weight, this.bins, this.qtys, this.types);
	        }
	    }
		Runnable r = new UpdateDelMethod(sopheadid, delivery, parcels, hhtflag, weight);
		orderThread = new Thread(r);
		orderThread.start();
	}

	/**
	 * The list parameters shadow the activity fields, so the write uses the snapshot taken in
	 * UpdateOrder and not whatever the fields hold now.
	 */
	private void updateOrder(int sopheadid, int delivery, int parcels, int hhtflag, double weight, List<String> Bins, List<Integer> Qtys, List<String> PackageTypes) {
        mLoading = true;
        runOnUiThread(new Runnable() {
			public void run() {
				setFieldsEnabled(false);
				progressBar1.setVisibility(View.VISIBLE);
			}
		});
		
		final String SQL;
		// An eight-value quoted list with the parcel count in the second slot; 3 parcels gives
		// '0,3,0,0,0,0,0,0'.
		String packages = "'0," + parcels + ",0,0,0,0,0,0'";
		String tmpSQL="";
		// The delivery code is written only when confirmation is on and the code is positive.
		if(mConfirmDelivery && delivery>0){
			tmpSQL += "SELECT 0 AS tmp; UPDATE sophead SET delivery_code = " + delivery + " WHERE sopheadid = " + sopheadid + "; SELECT 0 AS tmp;";
		}
		if(HoldDespatch) {
			// Same bit-8 rule as the hold-all batch, applied to this one order.
			if(PickLocation > 0 && !mAllowDespatch) {
				tmpSQL += "SELECT 0 AS tmp; UPDATE sophead SET hht_flag = CASE WHEN (hht_flag & 8) = 8 OR (hht_flag & 2) = 0 THEN hht_flag ELSE hht_flag + 8 END WHERE sopheadid = " + sopheadid + "; SELECT 0 AS tmp;";
			}else{
				tmpSQL += "SELECT 0 AS tmp; UPDATE sophead SET hht_flag = CASE WHEN (hht_flag & 8) = 8 THEN hht_flag - 8 ELSE hht_flag END WHERE sopheadid = " + sopheadid + "; SELECT 0 AS tmp;";
			}
			// Remove hold despatch flag
			if(hhtflag == 0) {
				// An unticked box clears bit 4 (6 becomes 2).
				tmpSQL += "SELECT 0 AS tmp; UPDATE sophead SET hht_flag = CASE WHEN (hht_flag & 4) = 4 THEN hht_flag - 4 ELSE hht_flag END WHERE sopheadid = " + sopheadid + "; SELECT 0 AS tmp;";
			}
			// A ticked box sets bit 4 (2 becomes 6).
			if(hhtflag == 4) {
				tmpSQL += "SELECT 0 AS tmp; UPDATE sophead SET hht_flag = CASE WHEN (hht_flag & 4) = 0 THEN hht_flag + 4 ELSE hht_flag END WHERE sopheadid = " + sopheadid + "; SELECT 0 AS tmp;";
			}
		}
		// The plain packages column is written only when packages are entered but not created; in
		// creation mode package rows are made through fn_sophead_create_package instead.
		if(mEnterParcels && !mCreatePackages){
			tmpSQL += "SELECT 0 AS tmp; UPDATE sophead SET packages = " + packages + " WHERE sopheadid = " + sopheadid + "; SELECT 0 AS tmp;";
		}else if(mCreatePackages){
			// A count of 0 creates no package rows.
			if(parcels!=0) {
				// One package per bin row when the bin and quantity lists are non-empty and the
				// same length. For example, bins [A1, B2] with quantities [2, 1] make two calls,
				// with 2 and 1. Otherwise a single call carries the whole count.
				if(mPackageBins && Bins.size()>0 && Qtys.size()>0 && Bins.size() == Qtys.size()) {
					for (int i = 0; i < Bins.size(); i++) {
						// The package type is passed only when the build version is at least 185
						// and there is one type per bin.
						if(Common.getBuildVersion()>=185.0 && PackageTypes.size() == Bins.size()){
							tmpSQL += "SELECT fn_sophead_create_package(" + Common.getUsernum() + "," + mCompany + "," + Common.DBStr(mDepot) + "," + sopheadid + "," + String.valueOf(Qtys.get(i)) + ",'P', 13, " + Common.DBStr(Bins.get(i)) + "," + Common.DBStr(PackageTypes.get(i)) + ");";
						}else{
							tmpSQL += "SELECT fn_sophead_create_package(" + Common.getUsernum() + "," + mCompany + "," + Common.DBStr(mDepot) + "," + sopheadid + "," + String.valueOf(Qtys.get(i)) + ",'P', 13, " + Common.DBStr(Bins.get(i)) + ");";
						}
					}
				}else{
					tmpSQL += "SELECT fn_sophead_create_package(" + Common.getUsernum() + "," + mCompany + "," + Common.DBStr(mDepot) + "," + sopheadid + "," + parcels + ",'P', 13);";
				}
                // For serial 1041, creating packages clears the hold bit, and a count of 0 sets it
                // instead.
                if(Serial==1041){ // remove despatch flag
                    tmpSQL += "SELECT 0 AS tmp; UPDATE sophead SET hht_flag = CASE WHEN (hht_flag & 4) = 4 THEN hht_flag - 4 ELSE hht_flag END WHERE sopheadid = "+ sopheadid + ";";
                }
            }else{
			    if(Serial==1041){ // add despatch flag
                    tmpSQL += "SELECT 0 AS tmp; UPDATE sophead SET hht_flag = CASE WHEN (hht_flag & 4) = 0 THEN hht_flag + 4 ELSE hht_flag END WHERE sopheadid = "+ sopheadid + ";";
                }
            }
		}
		// Overwrites the contact's carrier label XML with the weight and label count; for example,
		// weight 2.5 with 3 parcels gives weight 2.5 and labels 3, with the delivery code fixed at
		// "0".
		if(mCarrierLabelDetails){
			tmpSQL += "SELECT 0 AS tmp; UPDATE sopcontact SET carrier_label_details = '<carrierlabel delivery_code = \"0\"><weight>" + weight + "</weight><labels>" + parcels + "</labels></carrierlabel>' FROM sophead WHERE sopcontact.sopcontactid = sophead.sopcontactid AND sophead.sopheadid = " + sopheadid + ";";
		}
		SQL = tmpSQL;
		WebService DatabaseConn = new WebService();
		String CheckReply = DatabaseConn.checkStatus(mURL,mDSN);
		// When checkStatus does not return "0", nothing is sent and no message is shown, even
		// though the caller has already updated the in-memory order.
		if(CheckReply.equals("0")){
			DatabaseConn.runSQL(mURL, mDSN, SQL);
		}
		runOnUiThread(new Runnable () {
			public void run() {
				progressBar1.setVisibility(View.INVISIBLE);
				setFieldsEnabled(true);
			}
		});
        mLoading = false;
	}

	/**
	 * Collects bin, quantity and type rows for one order. It must be hosted by
	 * SOPPickConfirmOrder, because it casts the context to read settings and shares that
	 * activity's lists.
	 */
	public static class DialogPackageBins extends DialogFragment implements View.OnClickListener {
		Context mContext;
		EditText editBin, editQty;
		TextView txtTotalQty;
		ProgressBar progressBar1;
		Button btnConfirm, btnCancel;
		LinearLayout layoutType, layoutBin;
		Spinner spinType;

		/**
		 * These start empty but are replaced in onCreateDialog by the activity's own list objects,
		 * so each add or remove here changes the activity's lists directly.
		 */
		List<String> Bins = new ArrayList<>();
		List<Integer> Qtys = new ArrayList<>();
		List<String> PackageTypes = new ArrayList<>();

		AlertDialog dialog;
		Thread validateThread;
		Database db;
		private SOPPackageBinsItemAdapter itemAdapter;
		private ArrayList<StructCombo> ComboType = new ArrayList<StructCombo>();
		private List<String> typeList = new ArrayList<String>();

		/**
		 * mShowType follows whether setCombos found any package types. mShowBin is false only when
		 * the host has mPackageBinsNoBin, and then rows are added with an empty bin.
		 */
		boolean mShowType=false, mShowBin=true;

		public void onAttach(Context context) {
			super.onAttach(context);
			mContext=context;
		}

		/**
		 * Takes no arguments; the rows come from the host activity.
		 */
		static DialogPackageBins newInstance() {
			DialogPackageBins f = new DialogPackageBins();
			Bundle args = new Bundle();
			f.setArguments(args);
			return f;
		}

		/**
		 * Builds the view, loads the types and binds the host's lists. The list itself is filled
		 * in onStart, once the dialog object exists.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			LayoutInflater factory = LayoutInflater.from(mContext);
			final View DialogView = factory.inflate(R.layout.dialog_picking_package_bins, null);
			spinType = (Spinner) DialogView.findViewById(R.id.spinner_type);
            editBin = (EditText) DialogView.findViewById(R.id.edit_bin);
			editQty = (EditText) DialogView.findViewById(R.id.edit_qty);
			txtTotalQty = (TextView) DialogView.findViewById(R.id.txt_qty_packages);
			btnConfirm = (Button) DialogView.findViewById(R.id.btn_confirm);
			btnCancel = (Button) DialogView.findViewById(R.id.btn_cancel);
			layoutType = (LinearLayout) DialogView.findViewById(R.id.layout_type);
			layoutBin = (LinearLayout) DialogView.findViewById(R.id.layout_bin);

			txtTotalQty.setText("");
			builder.setTitle("Packages");
			db = new Database(mContext);
			setCombos();

			// Assigning the references rather than copying is what lets rows added before
			// confirming reach the activity even on Cancel.
			Bins = ((SOPPickConfirmOrder) mContext).Bins;
            Qtys = ((SOPPickConfirmOrder) mContext).Qtys;
			PackageTypes = ((SOPPickConfirmOrder) mContext).PackageTypes;

			// With the bin prompt off, the bin row is hidden and only a quantity is needed for
			// each row.
			if(((SOPPickConfirmOrder) mContext).mPackageBinsNoBin) {
                mShowBin=false;
                layoutBin.setVisibility(View.GONE);
            }

			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});

			// First adds any row still in the fields, then reads the total. LoadList in onStart
			// has already replaced the initial "" with a number, so Double.valueOf can parse it.
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if((!mShowBin ||!editBin.getText().toString().equals("")) && !editQty.getText().toString().equals("")){
						Bins.add(editBin.getText().toString().toUpperCase());
						Qtys.add(Common.ToInteger(editQty.getText().toString()));
						PackageTypes.add(spinType.getSelectedItem().toString());

                        editQty.setText("");
                        editBin.setText("");
                        LoadList();
					}
                    // A total below 1 keeps the dialog open with a warning. Otherwise the total,
                    // for example 5 from rows of 2 and 3, becomes the host's packages value.
                    if(Double.valueOf(txtTotalQty.getText().toString())<1){
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("No Packages");
                        builder.setMessage("No packages entered");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        editQty.setText("");
                        editBin.setText("");
                        editBin.requestFocus();
                        builder.show();
                    }else{
                        dialog.cancel();
                        ((SOPPickConfirmOrder) mContext).editParcels.setText(txtTotalQty.getText().toString());
                        ((SOPPickConfirmOrder) mContext).Bins = Bins;
                        ((SOPPickConfirmOrder) mContext).Qtys = Qtys;
						((SOPPickConfirmOrder) mContext).PackageTypes = PackageTypes;
                    }
				}
			});

			builder.setView(DialogView);
			progressBar1 = (ProgressBar) DialogView.findViewById(R.id.progressBar1);

			editBin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					String bin = editBin.getText().toString().toUpperCase();
					String type = spinType.getSelectedItem().toString();

					// Acts only when focus leaves a non-empty bin. The text is upper-cased before
					// comparing, so "a1" and "A1" count as the same bin.
					if (!hasFocus && bin != null && !bin.equals("")) {
						// A bin is rejected when one row already holds this bin with the
						// selected type.
						if (isAdded(bin, type)) {
                            if( layoutType.getVisibility() == View.VISIBLE ) {
                                Toast.makeText(mContext, "Bin number/package type already added", Toast.LENGTH_LONG).show();
                            }else {
                                Toast.makeText(mContext, "Bin number already added", Toast.LENGTH_LONG).show();
                            }
							editBin.setText("");
							editBin.requestFocus();
						}else if (((SOPPickConfirmOrder) mContext).mBinValidation) {
							ValidateBin();
						} else {
							editQty.setEnabled(true);
							editQty.requestFocus();
						}
					}
				}
			});
			// Done, Next, or an Enter or Tab key press clears the bin focus, which runs the focus
			// listener above. Every action is consumed.
			editBin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_NEXT ||
                            event != null &&
                                    (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_TAB) &&
                                    event.getAction() == KeyEvent.ACTION_DOWN) {
						editBin.clearFocus();
					}
					return true;
				}
			});

			// Leaving a non-zero quantity adds a row, unless a bin is required and still empty, in
			// which case focus returns to the bin. For example, in no-bin mode a quantity of 4
			// adds the row ("", 4, type).
			editQty.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus && Common.ToInteger(editQty.getText().toString()) != 0) {
						if (mShowBin && editBin.getText().toString().equals("")) {
							editBin.requestFocus();
						} else {
							Bins.add(editBin.getText().toString().toUpperCase());
							Qtys.add(Common.ToInteger(editQty.getText().toString()));
							PackageTypes.add(spinType.getSelectedItem().toString());

							editQty.setText("");
							editBin.setText("");
							LoadList();
							if(mShowBin) {
                                editBin.requestFocus();
							}else{
								editQty.setEnabled(true);
								editQty.requestFocus();
							}
						}
					}
				}
			});
			editQty.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE ||
							actionId == EditorInfo.IME_ACTION_NEXT ||
							event != null &&
									(event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_TAB) &&
									event.getAction() == KeyEvent.ACTION_DOWN) {
						editQty.clearFocus();
					}
					return true;
				}
			});
			return builder.create();
		}

		/**
		 * The dialog field is set here because LoadList looks up the list view through it; calling
		 * LoadList earlier would find no dialog.
		 */
		@Override
		public void onStart() {
			super.onStart();
			dialog = (AlertDialog) getDialog();
			LoadList();
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if(db != null) { db.closeDB(); }
		}

		// True when one row already holds this bin with this package type.
		private boolean isAdded(String bin, String type) {
			// Bounded by both list sizes. For example, with bins [A1] and types [Box],
			// isAdded("A1", "Bag") is false, so one bin can hold several package types.
			for (int i = 0; i < Bins.size() && i < PackageTypes.size(); i++) {
				if (Bins.get(i).equals(bin) && PackageTypes.get(i).equals(type)) { return true; }
			}
			return false;
		}

		// Setup combos - package types
		private void setCombos() {
			ComboType = (ArrayList<StructCombo>) db.getAllCombos(238, ((SOPPickConfirmOrder) mContext).mCompany);

			// Add types to array
			typeList.clear();
			// Types are loaded only for build version 185 or later. Otherwise the list holds a
			// single "" so getSelectedItem still returns a string, and the type row is hidden.
			if(Common.getBuildVersion() >= 185.0) {
				for (int i=0; i < ComboType.size(); i++) { typeList.add(ComboType.get(i).getComboText()); }
			}

			if(typeList.size()==0){
				typeList.add("");
				mShowType = false;
				layoutType.setVisibility(View.GONE);
			}else{
				mShowType = true;
				layoutType.setVisibility(View.VISIBLE);
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, typeList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinType.setAdapter(adapter);
			spinType.setSelection(0);
		}

		// Bin delete button handler
		@Override
		public void onClick(View v) {

			// The row adapter receives this dialog as its click listener and tags each delete
			// button with its row index.
			switch (v.getId()) {
				case R.id.image_delete:
					final int position = (int) v.getTag();
					// Ask if user want to delete the item
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("Delete");
					builder.setMessage("Are you sure you want to delete this entry?");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The same index is removed from all three lists so they stay aligned
							// row for row.
							Bins.remove(position);
							Qtys.remove(position);
							PackageTypes.remove(position);

							// Reload listview
							LoadList();
							dialog.cancel();
						}
					});

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.show();
					break;
				case R.id.layout_serial_number:
					int index = (int) v.getTag();
					break;
			}
		}

		/**
		 * Rebuilds the adapter from the shared lists each time they change. Tapping a row closes
		 * the dialog without confirming.
		 */
		private void LoadList() {
			// Load listview
			itemAdapter = new SOPPackageBinsItemAdapter(mContext, R.layout.listview_package_bin_row, Bins, Qtys, PackageTypes, mShowType, this);
			ListView lv1 = (ListView) dialog.findViewById(R.id.listview_package_bins);

			lv1.setEmptyView(dialog.findViewById(R.id.empty_list_item));
			lv1.setAdapter(itemAdapter);

			lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dialog.dismiss();
				}
			});

			// The total is the sum of the row quantities, for example [2, 3] gives 5; Confirm
			// reads it back from this text.
			int TotalQty=0;
			for(Integer qty : Qtys) {
				TotalQty +=qty;
			}
			txtTotalQty.setText(String.valueOf(TotalQty));

			// Without a bin prompt the quantity field takes focus. Otherwise the quantity stays
			// disabled until a bin is accepted on focus loss or by validation.
			if(!mShowBin){
				editQty.setEnabled(true);
				editQty.requestFocus();
			}else{
				editQty.setEnabled(false);
				editBin.requestFocus();
			}
		}

		private void ValidateBin() {
			if (validateThread != null && validateThread.isAlive()) { validateThread.interrupt(); }
			validateThread = new Thread(null, ValidateBin, "ValidateBin");
			validateThread.start();
		}

		/**
		 * Looks up the typed text as a barcode on the server. When found, the field is replaced by
		 * the first bin returned; otherwise "Invalid bin" is shown and the bin is cleared.
		 */
		private Runnable ValidateBin = new Runnable() {
			public void run() {

				if(mContext !=null){
					((SOPPickConfirmOrder)mContext).runOnUiThread(new Runnable () {
						public void run() {
							editBin.setEnabled(false);
							editQty.setEnabled(false);
							progressBar1.setVisibility(View.VISIBLE);

						}
					});
				}

				// Reads the bin from the field while it is disabled, so the text cannot change
				// during the lookup.
				String bin=editBin.getText().toString().toUpperCase();
				final String checkedBin;
				WebService DatabaseConn = new WebService();
				String CheckReply = DatabaseConn.checkStatus(((SOPPickConfirmOrder)mContext).mURL,((SOPPickConfirmOrder)mContext).mDSN);
				if(CheckReply.equals("0")) {
					// Only the first pair's first value is used when the barcode matches several
					// bins.
					List<Pair<String, String>> bins = DatabaseConn.GetAllBinsWithBarcode(((SOPPickConfirmOrder)mContext).mURL, ((SOPPickConfirmOrder)mContext).mDSN, ((SOPPickConfirmOrder)mContext).mCompany, ((SOPPickConfirmOrder)mContext).mDepot, bin);
					checkedBin=(bins.size()>0) ? bins.get(0).first : "";
				}else{
					checkedBin="";
				}
				
				// An unreachable server gives "" here too, so it is reported the same way as an
				// unknown bin.
				if(!checkedBin.equals("")){
					((SOPPickConfirmOrder)mContext).runOnUiThread(new Runnable () {
						public void run() {
							progressBar1.setVisibility(View.INVISIBLE);
							editBin.setEnabled(true);
							editQty.setEnabled(true);
							editBin.setText(checkedBin);
							editQty.requestFocus();
						}
					});
				}else{
					((SOPPickConfirmOrder)mContext).runOnUiThread(new Runnable () {
						public void run() {
							progressBar1.setVisibility(View.INVISIBLE);
							Toast.makeText(mContext, "Invalid bin", Toast.LENGTH_LONG).show();
							// The quantity field stays disabled after a failed lookup, so a valid
							// bin must be entered before a quantity can be typed.
							editBin.setEnabled(true);
							editBin.setText("");
							editBin.requestFocus();
						}
					});
				}
			}
		};
	}
}
