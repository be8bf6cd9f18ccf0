package com.evvotix.merlinwarehouse;

import android.app.Activity;

public class MainActivity extends Activity {
	public String getURL() { return ""; }
	public String getDSN() { return ""; }
	public int getCompany() { return Common.getCompany(); }
	public String getDepot() { return Common.getDepot(); }
}
