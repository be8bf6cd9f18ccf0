package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

/**
 * The menu host that Login and ChangeCompanyDepot open. Its navigation drawer switches the content
 * frame between the SOP, POP, Stock, Production and General menus and opens settings, change of
 * company/depot and log-out. The extras production, returns and routing gate the Production menu,
 * the returns GRN button and the route screens.
 */
public class MainActivity extends Activity {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();

	private String mURL, mDSN;
	private boolean mShowProduction = false;
	private boolean mShowReturns = false;
	private boolean mShowRouting = false;
	private boolean MultiCompany;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Connection settings come from the current profile; the error log reads them from Common
		Database db = new Database(this);
		StructProfile Profile = db.getCurrentProfile();
		db.closeDB();
		mURL = Profile.getURL();
		mDSN = Profile.getDSN();
		Common.setURL(mURL);
		Common.setDSN(mDSN);

		Bundle dataBundle = getIntent().getExtras();
		if (dataBundle != null) {
			mShowProduction = dataBundle.getBoolean("production", false);
			mShowReturns = dataBundle.getBoolean("returns", false);
			mShowRouting = dataBundle.getBoolean("routing", false);
		}

		MultiCompany = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("multi_company", false);

		// Drawer: a heading, the user's name, then one row per entry of drawer_items
		final String[] navMenuTitles = getResources().getStringArray(R.array.drawer_items);
		TypedArray navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
		navDrawerItems.add(NavDrawerItem.heading(getString(R.string.app_name)));
		navDrawerItems.add(NavDrawerItem.user(Common.getUsername()));
		for (int i = 0; i < navMenuTitles.length; i++) {
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1)));
		}
		navMenuIcons.recycle();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(new NavDrawerListAdapter(this, navDrawerItems, true, true, true, true, mShowProduction, true, MultiCompany));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(navDrawerItems.get(position).getTitle());
			}
		});

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeAsUpIndicator(R.drawable.drawer);

		if (savedInstanceState == null) {
			selectItem(navMenuTitles[0]);
		}
	}

	public String getURL() {
		return mURL;
	}

	public String getDSN() {
		return mDSN;
	}

	public int getCompany() {
		return Common.getCompany();
	}

	public String getDepot() {
		return Common.getDepot();
	}

	/**
	 * Rows are told apart by their title, as NavDrawerListAdapter hides them; a hidden row keeps its
	 * slot, so a tap on it does nothing.
	 */
	private void selectItem(String title) {
		if (title.equals("SOP")) {
			Bundle args = showAll("ShowPicking", "ShowPickByLocation", "ShowPickingCheck", "ShowPickingCheckByPackage",
					"ShowPickingCheckByOrder", "ShowDiscrepancyChecking", "ShowPriorityPicking", "ShowBatchPicking",
					"ShowToteEnquiry", "ShowMovePackages", "ShowCollection");
			args.putBoolean("ShowReturnsGRN", mShowReturns);
			args.putBoolean("ShowPickByRoute", mShowRouting);
			args.putBoolean("ShowPickByRouteLocation", mShowRouting);
			args.putBoolean("ShowLoading", mShowRouting);
			displayFragment(new SOP(), args, title);
		} else if (title.equals("POP")) {
			displayFragment(new POP(), showAll("ShowGRN", "ShowBarcode", "ShowGRNConsignment", "ShowGRNContainer", "ShowPutAway"), title);
		} else if (title.equals("Stock")) {
			displayFragment(new Stock(), showAll("ShowStockTake", "ShowStockTakeByPallet", "ShowBinTransfer", "ShowStockEnquiry",
					"ShowProductBinMaintenance", "ShowBinReplenishment", "ShowBinEnquiry", "ShowStockAdjustment", "ShowStockTakeRecount"), title);
		} else if (title.equals("Production")) {
			if (mShowProduction) {
				displayFragment(new Production(), showAll("ShowDowntimeEntry"), title);
			}
		} else if (title.equals("General")) {
			displayFragment(new General(), showAll("ShowAttendance"), title);
		} else if (title.equals("Settings")) {
			openPreferences();
		} else if (title.equals("Change Company/Depot")) {
			if (MultiCompany) {
				openChangeCoDep();
			}
		} else if (title.equals(getString(R.string.action_logout))) {
			logout();
		}
	}

	private Bundle showAll(String... keys) {
		Bundle args = new Bundle();
		for (String key : keys) {
			args.putBoolean(key, true);
		}
		return args;
	}

	private void displayFragment(Fragment fragment, Bundle args, String title) {
		fragment.setArguments(args);
		getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		getActionBar().setTitle(title);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	private void openPreferences() {
		startActivity(new Intent(this, Preferences.class));
	}

	private void openChangeCoDep() {
		// Passes on the production, returns and routing extras that this screen was started with
		startActivity(new Intent(getIntent()).setClass(this, ChangeCompanyDepot.class));
	}

	private void logout() {
		// Back to the Login screen that started the session, closing the menus above it
		Intent intent = new Intent(this, Login.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
				mDrawerLayout.closeDrawer(mDrawerList);
			} else {
				mDrawerLayout.openDrawer(mDrawerList);
			}
			return true;
		case R.id.menu_login_settings:
			openPreferences();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
