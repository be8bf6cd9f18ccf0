/*
 * Sets up app-wide state: a static instance, activity tracking, a default uncaught-exception
 * handler, and the Bluetooth adapter. A crash is written to a log through Common and, unless it
 * matches one known message, SendLogActivity is opened with that log while ProcessFinisher is
 * handed the failing thread. A remote device address is cached here and turned into a
 * BluetoothDevice on demand. BluetoothService is bound, and the Messenger it returns is stored in
 * Common, which sendText and doUnbindService then read.
 */
package com.evvotix.merlinwarehouse;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.evvotix.merlinwarehouse.able.BluetoothDeviceList;
import com.evvotix.merlinwarehouse.able.BluetoothService;

public class MyApplication extends Application {
	
	    /**
	     * Set in the constructor, so GetInstance returns null only before the Application object
	     * exists.
	     */
	    private static MyApplication instance;
	    private LastActivityManager lastActivityManager;
	    private ProcessFinisher processFinisher;
	    private Thread.UncaughtExceptionHandler rootHandler;
	    /**
	     * Filled by handleUncaughtException and sent as the "logs" extra by reportLogs; it stays
	     * null until a crash has been handled.
	     */
	    String logs;
	    private BluetoothDevice device=null;
	    private String address=null;
	    private BluetoothAdapter mBluetoothAdapter=null;
	    public boolean legacyThread = false;
		boolean mIsBound;
		/**
		 * Passed as replyTo in the register and unregister messages, so the service's replies
		 * arrive at IncomingHandler.
		 */
		final Messenger mMessenger = new Messenger(new IncomingHandler());

		class IncomingHandler extends Handler {
		    @Override
		    public void handleMessage(Message msg) {
		        switch (msg.what) {
		        // Messages 3 and 7 from the service are consumed without action
		        case 3:
		        case 7:
		            break;
		        default:
		            super.handleMessage(msg);
		        }
		    }
		}

		/**
		 * Connection to the Bluetooth messenger service
		 */
		private ServiceConnection mConnection = new ServiceConnection() {
		    // Stores the service Messenger in Common first, because both sends read it back from
		    // there. It then sends what 1 with replyTo set, then what 3. A RemoteException is
		    // swallowed and the Messenger stays stored.
		    public void onServiceConnected(ComponentName className, IBinder service) {
		        Common.setMessengerService(new Messenger(service));
		        try {
		            Message msg = Message.obtain(null, 1);
		            msg.replyTo = mMessenger;
		            Common.getMessengerService().send(msg);

		            // Here this is the anonymous ServiceConnection, so arg1 carries that object's
		            // hashCode, not the application's.
		            msg = Message.obtain(null, 3, this.hashCode(), 0);
		            Common.getMessengerService().send(msg);
		        }
		        catch (RemoteException e) { }
		    }

		    public void onServiceDisconnected(ComponentName className) {
		        // Clearing it makes doUnbindService skip its unregister message; sendText then
		        // fails inside its own catch and only prints the trace.
		        Common.setMessengerService(null);
		    }
		};
		
	    public MyApplication() {
	        instance = this;
	    }

	    public void onCreate() {
	        super.onCreate();
	        // Built before ProcessFinisher because the finisher takes it as an argument.
	        lastActivityManager = new LastActivityManager(this);
	        processFinisher = new ProcessFinisher(this, lastActivityManager);
	        rootHandler = Thread.getDefaultUncaughtExceptionHandler();
	        // The previous default handler is saved first; the new one covers every thread that
	        // has no handler of its own.
	        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

	            @Override
	            public void uncaughtException(Thread thread, Throwable ex) {
	                handleUncaughtException(thread, ex);
	            }
	        });
	        // getDefaultAdapter returns null on a device without Bluetooth, and getDevice would
	        // then fail when it builds a device.
	        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    }

	    public boolean isUIThread() {
	        return Looper.getMainLooper().getThread() == Thread.currentThread();
	    }

	    public static MyApplication GetInstance() {
	        return instance;
	    }

	    public void handleUncaughtException(final Thread thread, Throwable ex) {
	        ex.printStackTrace();
	        logs = Common.WriteLog(ex,getApplicationContext());
	            
	        try {
	        	// Any missing link in the cause chain throws, which is caught, so the crash falls
	        	// through to the finishing path. A match shows a toast and returns without
	        	// finishing any activity.
	        	if (ex.getCause().getCause().getMessage().startsWith("No Activity found to handle Intent")) {
			    	showToastInThread("No Activity found to handle Intent");
			    	return;
			    }
	        } catch (Exception e) {
	        	ex.printStackTrace();
	        }
	        // On the main thread the steps run directly; from any other thread they are posted to
	        // the main looper and this method returns before they run.
	        if (this.isUIThread()) {
	            this.processFinisher.finishAllActivities(thread);	                
	            this.invokeLogActivity();
	            this.processFinisher.endApplication();
	        } else {
	        	new Handler(Looper.getMainLooper())
	            .post(new Runnable() {
	                public void run() {
		            	invokeLogActivity();
	                    processFinisher.finishLastActivity(thread);
	                }
	            });
	        }
	    }
	    
	    /**
	     * A toast needs a Looper on its thread. One looper thread is started on first use and
	     * reused for every later toast.
	     */
	    public void showToastInThread (final String tst) {
	        // The lock keeps two first calls from starting two looper threads; getLooper then
	        // blocks until the thread's looper is ready.
	        synchronized (this) {
	            if (toastThread == null) {
	                toastThread = new HandlerThread("ToastThread");
	                toastThread.start();
	            }
	        }
	        new Handler(toastThread.getLooper()).post(new Runnable() {
	            public void run() {
	                Toast.makeText(MyApplication.this.getBaseContext(), tst, Toast.LENGTH_LONG).show();
	            }
	        });
	    }

	    private HandlerThread toastThread;

	    private void invokeLogActivity() {
            reportLogs("");

	    }
	    
	    public void reportLogs(String msg) {

            Intent reportIntent = new Intent(getApplicationContext(), SendLogActivity.class);
            reportIntent.setAction("com.evvotix.merlinwarehouse.SendLogActivity");
            // The intent starts from the application context, not from an Activity, so Android
            // requires FLAG_ACTIVITY_NEW_TASK.
            reportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reportIntent.putExtra("logs",logs);
            startActivity(reportIntent);

	    }
	    
	    public BluetoothAdapter getBluetoothAdapter() {
	    	return mBluetoothAdapter;
	    }
	    
	    public BluetoothDevice getDevice()
	    {
	    	return getDevice(null);
	    }
	    public void nullDevice()
	    {
	    	device=null;
	    	address = null;
	    }
	    /**
	     * A non-null Address replaces the stored one and drops the cached device so it is rebuilt.
	     * A null Address returns the cached device, or builds one from the stored address, or
	     * returns null when no address has been set.
	     */
	    public BluetoothDevice getDevice(String Address)
	    {
	    	
	    	if (Address!=null)
	    	{
	    		address = Address;
	    		if (device!=null)
	    		{
	    			device=null;	    			
	    		}
	    	}
	    	if (device==null)
	    	{
	    		if (address!=null) {
		    		device=mBluetoothAdapter.getRemoteDevice(address);
	    		}
	    	}
	    	return device;
	    }

	    public void sendText(String text) {
	        // Message what 6 carries the text in obj.
	        Message msg = Message.obtain(null, 6, text);
	        try { Common.getMessengerService().send(msg); } catch (Exception e) { e.printStackTrace(); }

	    }
	    public void connectDevice(Intent data, boolean secure) {
	        // Get the device MAC address
	        String address = data.getExtras()
	            .getString(BluetoothDeviceList.EXTRA_DEVICE_ADDRESS);
	        // Get the BLuetoothDevice object
	        getDevice(address);


	        // The address is cached before binding, so it is ready when the service connects.
	        doBindService();
	    }
	    void doBindService() {
	    bindService(new Intent(this, 
	        BluetoothService.class), mConnection, Context.BIND_AUTO_CREATE);
	        // The flag is set whatever bindService returns.
	        mIsBound = true;
	    }

	    void doUnbindService() {
	        if (mIsBound) {
	            if (Common.getMessengerService() != null) {
	                try {
	                    // The unregister message what 2 goes out before unbinding, while the
	                    // Messenger is still valid.
	                    Message msg = Message.obtain(null, 2);
	                    msg.replyTo = mMessenger;
	                    Common.getMessengerService().send(msg);
	                } catch (RemoteException e) {
	            // There is nothing special we need to do if the service has
	            // crashed.
	                }
	            }
	        // Detach our existing connection.
	        unbindService(mConnection);
	        Common.setMessengerService(null);
	        mIsBound = false;
	        }
	    }



}
