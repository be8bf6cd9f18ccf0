package com.evvotix.merlinwarehouse.able;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BluetoothService extends Service {
	@Override
	public IBinder onBind(Intent intent) { return null; }
}
