/*
 * Tests the firmware update screen against a shadowed Bluetooth LE adapter and one remote device
 * named "car". Each test opens UpdateActivity through open, which keeps the controller so tearDown
 * can destroy it and clear the shared BleManager link and scan. connect plays the far device: it
 * offers the write characteristic, wraps the app's GATT callback to record every written value,
 * and then reports the link up. The tests cover a full upload compared byte for byte with
 * R.raw.update_h, an update with no device, a scan pick that replaces a connected device, and an
 * upload ended by a refused write.
 */
package com.lanvaria.bluetoothcar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.tool.ota.ble.BleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

/**
 * Job 6, firmware update (UpdateActivity): connect, flash R.raw.update_h to a simulated device,
 * scan and pick a device, and the upload's end when the device refuses a write.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    /**
     * The service and write characteristic that connect offers; only values written to WRITE_UUID
     * count as received firmware.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000ae30-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("0000ae03-0000-1000-8000-00805f9b34fb");

    private Application mApp;
    private BluetoothAdapter mAdapter;
    private BluetoothDevice mDevice;
    private ActivityController<UpdateActivity> mController;

    /**
     * Runs before each test: it enables the LE feature and the adapter and names the device "car",
     * the name the scan test expects in the list row.
     */
    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        mAdapter = ((BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(mAdapter).setEnabled(true);
        mDevice = mAdapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(mDevice).setName("car");
    }

    @After
    public void tearDown() {
        // BleManager is one for the whole run: leave it with no screen, no link and no scan.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        BleManager.getInstance().disconnectBleDevice(mDevice);
        BleManager.getInstance().stopLeScan();
    }

    @Test
    public void connectsAndSendsWholeFirmware() throws Exception {
        UpdateActivity activity = open(new Intent(mApp, UpdateActivity.class).putExtra("devaddr", mDevice));
        // The activity opened a GATT client to the "devaddr" device during setup, and index 0 is
        // that first client.
        BluetoothGatt gatt = shadowOf(mDevice).getBluetoothGatts().get(0);
        ByteArrayOutputStream received = connect(gatt);
        assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
        // the user leaves the app and comes back: the link stays up
        mController.pause().stop().restart().start().resume();
        // Idled so that anything the lifecycle calls posted to the main looper runs before the
        // update is tapped.
        shadowOf(getMainLooper()).idle();

        activity.findViewById(R.id.iv_update).performClick();
        shadowOf(getMainLooper()).idle();

        // The received bytes, joined in write order, must equal the raw resource exactly, so a
        // lost, repeated or reordered chunk fails the test.
        try (InputStream in = mApp.getResources().openRawResource(R.raw.update_h)) {
            assertArrayEquals(in.readAllBytes(), received.toByteArray());
        }
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.update_seekbar)).getProgress());
        assertEquals("上传完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateWithoutDeviceAsksToConnect() {
        // No "devaddr" extra, so no device is linked when the update is tapped.
        UpdateActivity activity = open(new Intent(mApp, UpdateActivity.class));

        activity.findViewById(R.id.iv_update).performClick();

        assertEquals("请先连接设备", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.update_seekbar).getVisibility());
    }

    @Test
    public void scanListsDeviceAndPickConnectsInPlaceOfTheConnectedOne() throws Exception {
        // The scanner will report mDevice at -50 dBm, while the activity opens on another device
        // that is made connected first.
        shadowOf(mAdapter.getBluetoothLeScanner()).addScanResult(new ScanResult(mDevice, null, -50, 0));
        BluetoothDevice other = mAdapter.getRemoteDevice("22:33:44:55:66:77");
        UpdateActivity activity = open(new Intent(mApp, UpdateActivity.class).putExtra("devaddr", other));
        BluetoothGatt otherGatt = shadowOf(other).getBluetoothGatts().get(0);
        shadowOf(other).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(getMainLooper()).idle();

        activity.findViewById(R.id.iv_scan).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.bluetooth_devices_list);
        View row = list.getChildAt(0);
        // The first row must be the scanned device, shown by its name; other is never added to the
        // scanner.
        assertEquals("car", ((TextView) row.findViewById(R.id.tv_bluetooth_name)).getText().toString());

        // A pick within 1 s (wall clock: app code is not on Robolectric's clock) of an earlier
        // one, as in another test, is dropped.
        Thread.sleep(1001);
        row.performClick();
        shadowOf(getMainLooper()).idle();

        // Exactly one client to mDevice means the pick made a single connect attempt, and the
        // earlier client to other must have been closed.
        assertEquals(1, shadowOf(mDevice).getBluetoothGatts().size());
        assertTrue(shadowOf(otherGatt).isClosed());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void refusedWriteEndsUpload() {
        UpdateActivity activity = open(new Intent(mApp, UpdateActivity.class).putExtra("devaddr", mDevice));
        BluetoothGatt gatt = shadowOf(mDevice).getBluetoothGatts().get(0);
        connect(gatt);
        // Set after connect so that the link and discovery succeed and only the upload writes come
        // back with ERROR_GATT_WRITE_NOT_ALLOWED.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED);

        activity.findViewById(R.id.iv_update).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.update_seekbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.update_title).getVisibility());
        // No longer uploading: back closes the screen.
        activity.findViewById(R.id.update_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Keeps the controller in mController so tearDown can pause, stop and destroy the activity;
     * setup takes it through create, start and resume.
     */
    private UpdateActivity open(Intent intent) {
        mController = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        return mController.get();
    }

    /**
     * The far device: offers the write characteristic, keeps every byte written to it, and
     * reports the link up. Returns what it received.
     */
    private ByteArrayOutputStream connect(BluetoothGatt gatt) {
        // The service is registered before the link is reported up, so it is there when the app
        // runs discovery after connecting.
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The app's own callback is taken before it is replaced below; the wrapper passes every
        // event on to it, so the app sees the same sequence it would without the wrapper.
        final BluetoothGattCallback appCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The value is copied out before the event is forwarded, so any new value the app
                // sets on the characteristic while handling this callback cannot replace the chunk
                // being recorded.
                if (WRITE_UUID.equals(c.getUuid())) {
                    received.write(c.getValue(), 0, c.getValue().length);
                }
                appCallback.onCharacteristicWrite(g, c, status);
            }
        });
        // Reported only after the wrapper is in place, so the connection and discovery events
        // reach the app through it and the first write is recorded.
        shadowOf(mDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(getMainLooper()).idle();
        // The stream is returned live: it keeps filling as later writes complete, so callers read
        // it only after the upload has run.
        return received;
    }
}
