/*
 * Fills two lists: bonded devices read once in onCreate, and unbonded devices added by the
 * broadcast receiver while a discovery runs. The receiver is registered in onCreate and
 * unregistered in onDestroy, which also cancels any discovery still running. Both lists share one
 * click handler, which stops discovery and takes the address from the end of the clicked row's
 * text.
 */
package com.evvotix.merlinwarehouse.able;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvotix.merlinwarehouse.MyApplication;
import com.evvotix.merlinwarehouse.R;

import java.util.Set;

/**
 * Lists the paired Bluetooth devices and, after Scan, the devices found nearby. The chosen
 * device's MAC address is returned under EXTRA_DEVICE_ADDRESS with RESULT_OK; Back returns
 * RESULT_CANCELED. The callers check the Bluetooth permissions before they start it.
 */
public class BluetoothDeviceList extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_device_list);
		// Set first, so leaving by any route other than a device click reports RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// The button is hidden after one press; doDiscovery also cancels a running
				// discovery before starting again.
				v.setVisibility(View.GONE);
			}
		});

		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.listview_device_name_row);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.listview_device_name_row);
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Only ACTION_FOUND and ACTION_DISCOVERY_FINISHED reach mReceiver; it must be registered
		// before a scan can start.
		registerReceiver(mReceiver, filter);

		mBtAdapter = ((MyApplication) getApplication()).getBluetoothAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				// Each row is name, newline, address; a null name shows as "null" through string
				// concatenation, and the address stays at the end.
				pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			// This row has no newline, so the click handler ignores it.
			pairedDevicesArrayAdapter.add("No devices have been paired");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle("Scanning for devices...");
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Discovery is cancelled on every click, even on a row that is then ignored.
			mBtAdapter.cancelDiscovery();
			// The row ends with the 17-character MAC address; the "none" rows have no address.
			String info = ((TextView) v).getText().toString();
			// The length check keeps substring from throwing, and the newline check drops the two
			// message rows; from "Printer\nAA:BB:CC:DD:EE:FF" the last 17 characters give
			// "AA:BB:CC:DD:EE:FF".
			if (info.length() < 17 || !info.contains("\n")) return;
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped because they are already in the paired list; each
				// ACTION_FOUND adds a row, with no check for one already present.
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle("Select a device");
				// The message row is added only when the scan found nothing, so the list is never
				// left blank after a scan.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					mNewDevicesArrayAdapter.add("No devices found");
				}
			}
		}
	};
}
