/*
 * Collects the settings for a warehouse picking batch (location, sort direction, pick method,
 * marshalling bin, bin range, route reference and route date), asks the web service to create the
 * batch, and opens SOPPickSuggested to work it. Spinner listeners copy each choice into fields
 * such as mLocationid, mDirection, mMethod and mMarshallBin, which the CreateBatch runnable then
 * reads. Web service work runs on the single worker thread t, and every screen change is posted
 * back with runOnUiThread, with the controls disabled while a call is in progress. When
 * SOPPickSuggested returns under request code 1, a batch that was created is cleared down and the
 * form is reset.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOPWMSPick extends Activity {

	Spinner spinLocation;
	/**
	 * Filled from Locations in the same order, so a spinner position indexes both lists alike.
	 */
	List<String> listLocation = new ArrayList<String>();
	Spinner spinDirection;
	List<String> listDirection = new ArrayList<String>();
	Spinner spinMethod;
	List<String> listMethod = new ArrayList<String>();
	EditText editFromBin;
	EditText editToBin;
	EditText editAccount;
	LinearLayout layoutMarshallBin;
	LinearLayout layoutRouteDate;
	Spinner spinMarshallBin;

	Button btnOk;
	CheckBox checkAllBins;
	CheckBox checkAllDates;
	ProgressBar progressBar1;

	TextView txtLocation;
	TextView txtRouteDate;
	LinearLayout layoutExtraFields;

	static final int DATE_DIALOG_ID = 1;
	Calendar c;

	private ArrayList<String> mBins;

	/**
	 * Filled by the loader thread and bound to spinMarshallBin only afterwards, on the UI thread.
	 */
	private List<String> listMarshallingBin = new ArrayList<String>();

	private Database db;
	private Integer mCompany;
	private Integer mStockCompany;
	private String mDepot;
	private String mStockDepot;
	private String mURL;
	private String mDSN;
	private int mUsernum;
	private int mLocationid;
	private int mDirection;
	private int mMethod;
	private String mMarshallBin;
	/**
	 * Held as dd/MM/yyyy text, the same layout the date picker writes back.
	 */
	private String mCurrentDate;

	/**
	 * mBatchID stays 0 unless a batch was created with something to pick; onActivityResult uses
	 * that 0 to skip the cleardown.
	 */
	private int mBatchID, mBatchNo;

	/**
	 * Shared by loadMarshallingBins, createBatch and cleardownBatch, so only one of those workers
	 * is tracked at a time.
	 */
	Thread t;
	private Context mContext;

	private boolean mLoading = false;

	private boolean SystemLogging, SummaryFirst;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sop_wms_pick);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras these stay null, yet getStockCompanyDepot and LoadLocations below
			// pass them straight to the database.
			mCompany = extras.getInt("mCompany");
			mDepot = extras.getString("mDepot");
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");
		}

		mUsernum = Common.getUsernum();

		mContext = this;
		mBins = new ArrayList<String>();
		mLocationid = 0;
		// These defaults match the first spinner items: direction position 0 is Ascending, and 10
		// is the code the method listener sets for position 0.
		mDirection = 0;
		// marshalling
		mMethod = 10;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SystemLogging = prefs.getBoolean("system_logging", false);
		SummaryFirst = prefs.getBoolean("summary_first", false);

		mBatchID = 0;
		mBatchNo = 0;

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// instantiate database handler
		db = new Database(this);

		// Get references to all controls
		editFromBin = (EditText) findViewById(R.id.edit_from_bin);
		editToBin = (EditText) findViewById(R.id.edit_to_bin);
		btnOk = (Button) findViewById(R.id.btn_ok);
		spinLocation = (Spinner) findViewById(R.id.spinner_location);
		spinDirection = (Spinner) findViewById(R.id.spinner_direction);
		spinMethod = (Spinner) findViewById(R.id.spinner_pick_method);
		spinMarshallBin = (Spinner) findViewById(R.id.spinner_marshall_bin);
		layoutMarshallBin = (LinearLayout) findViewById(R.id.layout_marshall_bin);
		checkAllBins = (CheckBox) findViewById(R.id.check_all_bins);
		editAccount = (EditText) findViewById(R.id.edit_account);
		checkAllDates = (CheckBox) findViewById(R.id.check_all_dates);
		txtRouteDate = (TextView) findViewById(R.id.txt_date_route);
		layoutRouteDate = (LinearLayout) findViewById(R.id.layout_route_date);
		layoutExtraFields = (LinearLayout) findViewById(R.id.layout_extra_fields);

		// Seeds the route date label with today, so an unchanged date still gives CreateBatch a
		// value in the expected format.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		mCurrentDate = dateFormat.format(Calendar.getInstance().getTime());
		txtRouteDate.setText(mCurrentDate);
		txtRouteDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setDate();
			}
		});

		// Needs db and the company and depot from the extras, so it has to come after both are
		// set.
		getStockCompanyDepot();

		LoadLocations();
		LoadDirections();
		LoadMethods();
		// The loader thread starts before progressBar1 is assigned; it reaches the bar only
		// through runOnUiThread, whose work cannot run until onCreate has returned on the UI
		// thread.
		loadMarshallingBins();

		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

		//extra fields are only shown for these build ranges
		if (Common.getBuildVersion() > 163.049 && Common.getBuildVersion() <= 164
				|| Common.getBuildVersion() > 164.022 && Common.getBuildVersion() <= 165
				|| Common.getBuildVersion() > 165.013 && Common.getBuildVersion() <= 166
				|| Common.getBuildVersion() > 166.005) {
			layoutExtraFields.setVisibility(View.VISIBLE);
		} else {
			layoutExtraFields.setVisibility(View.GONE);
		}

		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The checks run in order and only the first failure is reported; createBatch is
				// called only when every check passes.
				if (spinMethod.getSelectedItem().toString().equals("")) {
					SOPWMSPick.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mContext, "Please select picking method", Toast.LENGTH_LONG)
									.show();
						}
					});
				} else if (spinLocation.getSelectedItemPosition() < 0) {
					SOPWMSPick.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mContext, "Please select location", Toast.LENGTH_LONG)
									.show();
						}
					});
				} else if (spinDirection.getSelectedItem().toString().equals("")) {
					SOPWMSPick.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mContext, "Please select direction", Toast.LENGTH_LONG)
									.show();
						}
					});
				}

				else if (spinMethod.getSelectedItemPosition() == 0 && spinMarshallBin.getSelectedItemPosition() < 0) {
					// A marshalling bin is required only when the first method (Marshalling) is
					// chosen; Despatch skips this check.
					SOPWMSPick.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mContext, "Please select a marshalling bin", Toast.LENGTH_LONG)
									.show();
						}
					});

				} else {
					createBatch();
				}
			}
		});

		spinLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				//get the value selected
				if (!spinLocation.getSelectedItem().toString().equals("")) {
					// Uses the spinner position to look up the matching StructLocation, because
					// the spinner shows only the names.
					mLocationid = Locations.get(spinLocation.getSelectedItemPosition()).getLocationID();
				} else {
					mLocationid = 0;
				}
			}

			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});

		spinDirection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				//get the value selected
				if (!spinDirection.getSelectedItem().toString().equals("")) {
					// Stores the position itself: 0 for Ascending, 1 for Descending, which
					// openSopPickSuggested turns into ASC or DESC.
					mDirection = spinDirection.getSelectedItemPosition();
				} else {
					mDirection = 0;
				}
			}

			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});

		spinMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				//get the value selected
				if (!spinMethod.getSelectedItem().toString().equals("")) {
					// Maps the position to a method code: 0 gives 10 and shows the bin row, 1
					// gives 20 and hides it, and any other position gives 0.
					switch (spinMethod.getSelectedItemPosition()) {
						case 0:
							// marshalling
							mMethod = 10;
							layoutMarshallBin.setVisibility(View.VISIBLE);
							break;

						case 1:
							// despatch
							mMethod = 20;
							layoutMarshallBin.setVisibility(View.GONE);
							break;

						default:
							mMethod = 0;
							break;
					}
				} else {
					mMethod = 0;
				}
			}

			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});

		spinMarshallBin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				//get the value selected
				if (!spinMarshallBin.getSelectedItem().toString().equals("")) {
					// Stored as the bin text, which CreateBatch sends unchanged.
					mMarshallBin = spinMarshallBin.getSelectedItem().toString();
				} else {
					mMarshallBin = "";
				}
			}

			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});

		checkAllBins.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Both bin boxes are emptied on any change, so ticking and then unticking the box
				// never brings back an old range.
				editFromBin.setText("");
				editToBin.setText("");
				editFromBin.setEnabled(!isChecked);
				editToBin.setEnabled(!isChecked);
			}
		});

		checkAllDates.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// With all dates ticked the date row is hidden, and CreateBatch sends its
					// fixed date string in place of the label.
					layoutRouteDate.setVisibility(View.GONE);
				} else {
					layoutRouteDate.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) {
			// Releases the handler opened in onCreate.
			db.closeDB();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The action bar up arrow closes this screen the same way as back.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		finish();

	}

	private void clearBins() {
		editFromBin.setText("");
		editToBin.setText("");
	}

	private void ClearScreen() {
		spinLocation.setSelection(0);
		// setChecked fires the listener only if the state actually changes, so the lines that
		// follow empty and disable the bin boxes themselves for when the box was already ticked.
		checkAllBins.setChecked(true);
		editFromBin.setText("");
		editToBin.setText("");
		editFromBin.setEnabled(false);
		editToBin.setEnabled(false);
		spinDirection.setSelection(0);
		editAccount.setText("");
		// If the box was unticked, its listener hides the route date row.
		checkAllDates.setChecked(true);
	}

	private void setFieldsEnabled(boolean isEnabled) {
		//bin fields are only re-enabled when not picking all bins
		if (isEnabled) {
			// On disable the bin boxes are not touched, while on enable they come back only when a
			// range is wanted.
			if (!checkAllBins.isChecked()) {
				editFromBin.setEnabled(isEnabled);
				editToBin.setEnabled(isEnabled);
			}
		}
		spinLocation.setEnabled(isEnabled);
		spinDirection.setEnabled(isEnabled);
		spinMethod.setEnabled(isEnabled);
		spinMarshallBin.setEnabled(isEnabled);
		btnOk.setEnabled(isEnabled);
	}

	private void getStockCompanyDepot() {
		HashMap<String, Object> map = this.db.getStockCompanyDepot(this.mCompany, this.mDepot);
		// The lookup returns a map holding the keys stockcompany and stockdepot.
		Integer company = (Integer) map.get("stockcompany");
		String depot = (String) map.get("stockdepot");

		// A company of 0 or an empty depot means there is no separate stock setting, so the
		// screen's own company or depot is used.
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

	private void LoadDirections() {
		// load up the list of directions
		listDirection.clear();
		// The order matters because the selected position itself becomes mDirection.
		listDirection.add("Ascending");
		listDirection.add("Descending");

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.spinner_item, listDirection);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinDirection.setAdapter(dataAdapter);
	}

	private void LoadMethods() {
		// load up the list of methods
		listMethod.clear();
		// Position 0 must stay Marshalling and 1 Despatch, as the method listener and the OK
		// checks work by position.
		listMethod.add("Marshalling");
		listMethod.add("Despatch");

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.spinner_item, listMethod);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinMethod.setAdapter(dataAdapter);
	}

	private void LoadLocations() {
		// load up list of locations.
		listLocation.clear();
		//call the database function
		Locations = (ArrayList<StructLocation>) db.getAllLocations(this.mCompany, this.mDepot);
		for (int i = 0; i < Locations.size(); i++) {
			listLocation.add(String.valueOf(Locations.get(i).getName()));
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.spinner_item, listLocation);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinLocation.setAdapter(dataAdapter);
	}

	private ArrayList<StructLocation> Locations = new ArrayList<StructLocation>();

	/**
	 * Loads the marshalling bin list on the worker thread, then fills the spinner and resets the
	 * form on the UI thread.
	 */
	private Runnable LoadMarshallingBins = new Runnable() {
		public void run() {
			//show the progress bar on the UI thread
			SOPWMSPick.this.runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});

			String strSQL = "";
			WebService ws = new WebService();

			// Selects bins with live_flag 6 for this company and depot, sorted by pick_sequence
			// and then by bin name.
			strSQL = "SELECT bin FROM bins " +
					"WHERE live_flag = 6 " +
					"AND company = " + String.valueOf(mCompany) + " " +
					"AND depot = " + Common.DBStr(mDepot) + " " +
					"ORDER BY pick_sequence, bin;";

			// Any status other than "0" skips the query, yet the final UI block still runs and
			// binds an empty list.
			if (ws.checkStatus(mURL, mDSN).equals("0")) {
				NodeList list = ws.runSQL(mURL, mDSN, strSQL);

				if (list != null && list.getLength() != 0) {
					for (int i = 0; i < list.getLength(); i++) {
						Node node = list.item(i);
						// Nodes that are not elements are skipped, so only element rows add a bin.
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element element = (Element) node;

							String bin;

							bin = ws.GetNode(element, "bin");

							listMarshallingBin.add(bin);
						}
					}
				} else {
					// With no rows a message is shown, and the final block below still runs, so
					// the form is reset twice.
					SOPWMSPick.this.runOnUiThread(new Runnable() {
						public void run() {
							setFieldsEnabled(true);
							ClearScreen();
							Toast.makeText(getBaseContext(), "No marshalling bins found", Toast.LENGTH_LONG).show();
						}
					});
				}
			}

			//update display
			SOPWMSPick.this.runOnUiThread(new Runnable() {
				public void run() {
					ArrayAdapter<String> aaU = new ArrayAdapter<String>(getBaseContext(), R.layout.spinner_item, listMarshallingBin);
					aaU.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinMarshallBin.setAdapter(aaU);
					progressBar1.setVisibility(View.GONE);
					setFieldsEnabled(true);
					// Resetting after the load makes all bins and all dates the starting choice.
					ClearScreen();
				}
			});
		}
	};

	private void openSopPickSuggested() {
		// Only direction 1 gives DESC; 0 or any other value gives ASC.
		String direction = "ASC";

		if (mDirection == 1) direction = "DESC";

		Intent intent = new Intent(this, SOPPickSuggested.class);
		intent.putExtra("mURL", mURL);
		intent.putExtra("mDSN", mDSN);
		// Company and depot come from Common here, not from the values this screen got in its
		// extras.
		intent.putExtra("mCompany", Common.getCompany());
		intent.putExtra("mDepot", Common.getDepot());
		intent.putExtra("summaryFirst", SummaryFirst);
		intent.putExtra("WMSBatchID", mBatchID);
		intent.putExtra("WMSBatchNo", mBatchNo);
		intent.putExtra("WMSType", mMethod);
		intent.putExtra("Direction", direction);
		intent.putExtra("MarshallBin", mMarshallBin);
		intent.putExtra("FromWMSPick", true);
		// Request code 1 is the case onActivityResult checks before clearing the batch down.
		startActivityForResult(intent, 1);
	}

	/**
	 * Asks the web service to clear down batch mBatchID, keeping the controls disabled while the
	 * call runs.
	 */
	private Runnable CleardownBatch = new Runnable() {
		public void run() {
			SOPWMSPick.this.runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});

			WebService ws = new WebService();

			if (ws.checkStatus(mURL, mDSN).equals("0")) {
				ws.WMSCleardownBatch(mURL, mDSN, Common.getCompany(), Common.getUsernum(), Common.getDepot(), mBatchID, 0);
			} else {
				SOPWMSPick.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mContext, "Unable to connect to web services", Toast.LENGTH_LONG).show();
						progressBar1.setVisibility(View.GONE);
						setFieldsEnabled(true);
					}
				});
			}

			// Runs on both paths, so after a failed connection the bar is hidden and the controls
			// enabled a second time.
			SOPWMSPick.this.runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.GONE);
					setFieldsEnabled(true);
				}
			});

		}
	};

	/**
	 * Sends the form values to WMSPickBatch, then either reports the outcome or opens the
	 * suggested pick screen.
	 */
	private Runnable CreateBatch = new Runnable() {
		public void run() {
			SOPWMSPick.this.runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});

			// Bin range and route reference are sent in upper case; empty boxes are sent as empty
			// strings.
			String fromBin = editFromBin.getText().toString().toUpperCase();
			String toBin = editToBin.getText().toString().toUpperCase();
			String routeRef = editAccount.getText().toString().toUpperCase();

			// With all dates ticked a fixed date string is sent in place of the chosen route date,
			// and mCurrentDate keeps it afterwards.
			if (checkAllDates.isChecked()) {
				mCurrentDate = "30/12/1899";
			} else {
				mCurrentDate = txtRouteDate.getText().toString();
			}


			// Reset first, so a failed attempt or one with nothing to pick leaves mBatchID at 0
			// and no cleardown follows.
			mBatchID = 0;
			mBatchNo = 0;

			WebService ws = new WebService();

			String result = "";

			if (ws.checkStatus(mURL, mDSN).equals("0")) {
				result = ws.WMSPickBatch(mURL, mDSN, mCompany, mUsernum, mDepot, fromBin, toBin, mLocationid,
						mMethod, "", mMarshallBin, routeRef, mCurrentDate);
				// An empty reply means the batch was not created.
				if (result.equals("")) {
					SOPWMSPick.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mContext, "Error creating batch", Toast.LENGTH_LONG).show();
							progressBar1.setVisibility(View.GONE);
							setFieldsEnabled(true);
						}
					});
				} else {
					// A reply such as "12~,~345~,~7" splits into batch ID 12, batch number 345 and
					// a pick count of 7.
					String[] splitResult = result.split("~,~");

					String currentBatchID = splitResult[0];
					String currentBatchNo = splitResult[1];
					int pickCount = Integer.valueOf(splitResult[2]);

					// A count of 0 opens nothing and leaves mBatchID at 0.
					if (pickCount == 0) {
						SOPWMSPick.this.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(mContext, "Nothing to pick", Toast.LENGTH_LONG).show();
								progressBar1.setVisibility(View.GONE);
								setFieldsEnabled(true);
							}
						});
					} else {
						// These are set before the UI post so openSopPickSuggested puts them into
						// the Intent.
						mBatchID = Integer.valueOf(currentBatchID);
						mBatchNo = Integer.valueOf(currentBatchNo);

						//move to pick suggested screen
						SOPWMSPick.this.runOnUiThread(new Runnable() {
							public void run() {
								progressBar1.setVisibility(View.GONE);
								setFieldsEnabled(true);
								openSopPickSuggested();
							}
						});
					}
				}
			} else {
				SOPWMSPick.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mContext, "Unable to connect to web services", Toast.LENGTH_LONG).show();
						progressBar1.setVisibility(View.GONE);
						setFieldsEnabled(true);
					}
				});
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case 1:
				// Runs whatever resultCode the pick screen returned, so any batch made in this
				// session is cleared down.
				if (mBatchID != 0) {
					//clear down the batch
					cleardownBatch();
				}
				// The form is reset even when there was no batch to clear down.
				ClearScreen();
				break;
		}
	}

	public void loadMarshallingBins() {
		// Each launcher starts its worker only when Common.InterruptThread(t) returns true, then
		// stores the new thread in t.
		if (Common.InterruptThread(t)) {
			t = new Thread(null, LoadMarshallingBins, "Listen");
			t.start();
		}
	}

	public void createBatch() {
		if (Common.InterruptThread(t)) {
			t = new Thread(null, CreateBatch, "Listen");
			t.start();
		}
	}

	public void cleardownBatch() {
		if (Common.InterruptThread(t)) {
			t = new Thread(null, CleardownBatch, "Listen");
			t.start();
		}
	}

	public void setDate() {
		// Calls the two-argument overload below and shows the dialog it builds; the second
		// argument is not used.
		showDialog(DATE_DIALOG_ID, 0).show();
	}

	/**
	 * Builds a new DatePickerDialog opened on today's date for DATE_DIALOG_ID, and returns null
	 * for any other id.
	 */
	protected Dialog showDialog(int id, int unused) {

		Dialog dialog;
		switch (id) {
			case DATE_DIALOG_ID:
				// Launch Date Picker Dialog
				c = Calendar.getInstance();
				dialog = new DatePickerDialog(this, myDateSetListener,
						c.get(Calendar.YEAR),
						c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	// Set date for date picker
	DatePickerDialog.OnDateSetListener myDateSetListener;

	{
		myDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				// DatePicker months run from 0, so for example index 2 becomes 3 and is then
				// padded to "03".
				month = month + 1;

				String sMonth;
				sMonth = String.valueOf(month);
				//ensure leading zero
				if (month < 10) {
					sMonth = "0" + month;
				}

				String sDay = String.valueOf(dayOfMonth);
				//ensure leading zero
				if (dayOfMonth < 10) {
					sDay = "0" + dayOfMonth;
				}

				// Writes dd/MM/yyyy, the same layout as the starting date, and copies it into
				// mCurrentDate.
				txtRouteDate.setText(sDay + "/" + sMonth + "/" + year);
				mCurrentDate = txtRouteDate.getText().toString();
			}
		};
	}

}
