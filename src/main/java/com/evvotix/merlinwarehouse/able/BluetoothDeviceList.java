package com.evvotix.merlinwarehouse.able;

import android.app.Activity;

public class BluetoothDeviceList extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
