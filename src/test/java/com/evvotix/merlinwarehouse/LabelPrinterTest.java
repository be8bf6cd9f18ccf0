/*
 * Covers Bluetooth label printing from SOPPickOrder under Robolectric's Bluetooth shadows. In the
 * first test one bonded device is set up and BluetoothService's binder is registered, so binding
 * reaches the service object the test holds. The device list that SOPPickOrder opens is then
 * answered with its first paired row. A label text sent through MyApplication.sendText must arrive
 * byte for byte on the shadow socket stored in the service's mSocket. The second test starts with
 * the adapter off and counts device-list starts across the enable request and its result,
 * expecting exactly one.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.evvotix.merlinwarehouse.able.BluetoothDeviceList;
import com.evvotix.merlinwarehouse.able.BluetoothService;

import java.io.InputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** SOPPickOrder with label printing connects a paired printer, the service writes a label to it, and Disconnect frees it. */
@RunWith(RobolectricTestRunner.class)
public class LabelPrinterTest {
    @Test
    public void chosenPrinterIsBoundAndGetsTheLabel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandIn.useProfile(app);
        // Granted so that checks for these two permissions succeed throughout the test.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Zebra");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        // Feature 468 is enabled in the local Database and picking_label_print holds
        // before_picking. With both set, SOPPickOrder is expected to open the device list as soon
        // as it starts, which the next lines read.
        new Database(app).featureListInsert(468, "SOP Order Labelling", 1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("picking_label_print", Collections.singleton("before_picking")).commit();
        // Only create() is run; the binder from onBind is registered for BluetoothService's
        // component, so a bindService for it yields this instance and the test can read its fields
        // later.
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), service.onBind(null));

        Common.setCompany(1);
        SOPPickOrder pick = SOPPickingTest.start(SOPPickOrder.class, "DiscrepancyChecking", false, "PriorityPicking", false);
        Intent list = shadowOf(pick).getNextStartedActivityForResult().intent;
        BluetoothDeviceList devices = Robolectric.buildActivity(BluetoothDeviceList.class, list).setup().get();
        ListView paired = devices.findViewById(R.id.paired_devices);
        shadowOf(paired).populateItems();
        // A paired row reads the device name, a newline, then the address.
        assertEquals("Zebra\n00:11:22:33:44:55", paired.getAdapter().getItem(0));
        shadowOf(paired).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
        // The two activities are built separately, so the device list's own result code and intent
        // are handed to SOPPickOrder by hand.
        shadowOf(pick).receiveResult(list, Activity.RESULT_OK, shadowOf(devices).getResultIntent());
        StandIn.waitFor(() -> Common.getMessengerService() != null);

        ((MyApplication) app).sendText("^XA^FDSO1^FS^XZ");
        // mSocket is set only once the service has connected, so it is polled rather than read at
        // once.
        StandIn.waitFor(() -> ReflectionHelpers.getField(service, "mSocket") != null);
        InputStream sink = shadowOf((BluetoothSocket) ReflectionHelpers.getField(service, "mSocket")).getOutputStreamSink();
        // 15 is the length of the text sent above. read() may return fewer bytes than asked, so
        // the loop keeps reading at offset n until all 15 have arrived.
        byte[] label = new byte[15];
        int n = 0;
        while (n < label.length) n += sink.read(label, n, label.length - n);
        assertEquals("^XA^FDSO1^FS^XZ", new String(label));

        // Disconnect unbinds; the destroyed service forgets the printer, so the menu lists the devices again
        shadowOf(pick).clickMenuItem(R.id.menu_connect_printer);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Called by hand on the instance built above.
        service.onDestroy();
        shadowOf(pick).clickMenuItem(R.id.menu_connect_printer);
        assertEquals(BluetoothDeviceList.class.getName(), shadowOf(pick).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void bluetoothOffOpensOneDeviceListAfterEnabling() {
        Application app = RuntimeEnvironment.getApplication();
        StandIn.useProfile(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        new Database(app).featureListInsert(468, "SOP Order Labelling", 1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("picking_label_print", Collections.singleton("before_picking")).commit();

        Common.setCompany(1);
        SOPPickOrder pick = SOPPickingTest.start(SOPPickOrder.class, "DiscrepancyChecking", false, "PriorityPicking", false);
        // Every started-for-result intent is drained: the enable request is kept and device-list
        // starts are counted, so a list opened while Bluetooth was still off is counted too.
        Intent enable = null;
        int lists = 0;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(pick).getNextStartedActivityForResult()) != null; ) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(next.intent.getAction())) enable = next.intent;
            else if (next.intent.getComponent().getClassName().equals(BluetoothDeviceList.class.getName())) lists++;
        }
        // The adapter is switched on before RESULT_OK for the enable request is delivered, so what
        // follows the result sees Bluetooth enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(pick).receiveResult(enable, Activity.RESULT_OK, null);
        for (ShadowActivity.IntentForResult next; (next = shadowOf(pick).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent().getClassName().equals(BluetoothDeviceList.class.getName())) lists++;
        }
        // One list across both drains: opened before or after enabling, but not both times.
        assertEquals(1, lists);
    }
}
