package com.evvotix.merlinwarehouse.able;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.evvotix.merlinwarehouse.MyApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The label printer link, bound by MyApplication. Its Messenger takes: 1 register the client
 * (replyTo), 2 unregister it, 3 set a value (arg1), echoed to the clients as 3, and 6 write the
 * text in obj (ZPL) to the device that MyApplication holds. The device is connected (serial port
 * profile) on the first write; a failed connection or write is told to the clients as 7. The
 * service runs in the app's process, since obj is a plain String.
 */
public class BluetoothService extends Service {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	final ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	int mValue = 0;
	private volatile BluetoothSocket mSocket;
	private OutputStream mOutStream;

	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					mClients.add(msg.replyTo);
					break;
				case 2:
					mClients.remove(msg.replyTo);
					break;
				case 3:
					mValue = msg.arg1;
					sendToClients(3, mValue);
					break;
				case 6:
					write((String) msg.obj);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		close();
		MyApplication.GetInstance().nullDevice();
	}

	private void sendToClients(int what, int value) {
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				mClients.get(i).send(Message.obtain(null, what, value, 0));
			} catch (RemoteException e) {
				mClients.remove(i);
			}
		}
	}

	/** Writes on a worker thread, one text at a time, connecting first if need be. */
	private void write(final String text) {
		new Thread(null, new Runnable() {
			public void run() {
				synchronized (BluetoothService.this) {
					try {
						if (mOutStream == null) {
							BluetoothDevice device = MyApplication.GetInstance().getDevice();
							MyApplication.GetInstance().getBluetoothAdapter().cancelDiscovery();
							mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
							mSocket.connect();
							mOutStream = mSocket.getOutputStream();
						}
						mOutStream.write(text.getBytes());
						mOutStream.flush();
					} catch (Exception e) {
						e.printStackTrace();
						close();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() { sendToClients(7, 0); }
						});
					}
				}
			}
		}, "BluetoothWrite").start();
	}

	private void close() {
		BluetoothSocket socket = mSocket;
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized (this) {
			mSocket = null;
			mOutStream = null;
		}
	}
}
