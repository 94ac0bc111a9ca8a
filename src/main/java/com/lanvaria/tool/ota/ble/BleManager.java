/*
 * Keeps one LE scanner and one GATT link in a singleton created on first use, and passes every
 * event to the registered BleEventCallbacks. startLeScan announces the start, scans with no filter
 * and posts its own stop; stopLeScan cancels that stop and announces the end. connectBleDevice
 * closes any earlier link before opening the next. The GATT callback moves each event to the main
 * thread and drops it unless its link is still mBluetoothGatt, then discovers services and
 * switches on notifications for NOTIFY_UUID. writeDataByBle writes to a characteristic of the
 * current link, and the outcome arrives later as onBleWriteStatus.
 */
package com.lanvaria.tool.ota.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.lanvaria.bluetoothcar.MainApplication;
import com.lanvaria.tool.ota.ble.interfaces.BleEventCallback;
import com.lanvaria.tool.ota.ble.model.BleScanInfo;
import com.lanvaria.utils.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One LE scan and one GATT link for the firmware update screen. Every event reaches the
 * registered BleEventCallbacks on the main thread.
 */
public class BleManager {

    public static final UUID SERVICE_UUID = UUID.fromString("0000ae30-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ae03-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ae05-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, written to switch notifications
     * on.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Created by the first getInstance and not cleared afterwards, so the constructor's receiver
     * registration runs once.
     */
    private static BleManager sInstance;

    /**
     * Listeners in registration order. Every loop iterates over a copy, so a callback may register
     * or unregister during delivery without a ConcurrentModificationException.
     */
    private final List<BleEventCallback> mCallbacks = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Fetched at each startLeScan and kept so stopLeScan stops the same scan.
     */
    private BluetoothLeScanner mScanner;
    private boolean mScanning;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBluetoothDevice;
    /**
     * True from STATE_CONNECTED until the link goes down or is dropped; getConnectedBtDevice
     * returns null at every other time.
     */
    private boolean mConnected;

    public static BleManager getInstance() {
        if (sInstance == null) {
            sInstance = new BleManager();
        }
        return sInstance;
    }

    private BleManager() {
        // Registered on the application context, so the receiver is not tied to any one screen.
        MainApplication.getInstance().registerReceiver(mAdapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private final BroadcastReceiver mAdapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields ERROR, which matches neither branch.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // The turning-on and turning-off states are skipped, so listeners see true for on and
            // false for off.
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                for (BleEventCallback callback : new ArrayList<>(mCallbacks)) {
                    callback.onAdapterChange(state == BluetoothAdapter.STATE_ON);
                }
            }
        }
    };

    public void registerBleEventCallback(BleEventCallback callback) {
        // A callback already in the list is not added again, so it never gets the same event
        // twice.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterBleEventCallback(BleEventCallback callback) {
        mCallbacks.remove(callback);
    }

    public boolean isBluetoothEnable() {
        return BluetoothUtil.isBluetoothEnable();
    }

    public void enableBluetooth() {
        AppUtil.enableBluetooth();
    }

    public boolean isBleScanning() {
        return mScanning;
    }

    /**
     * Scans for timeout ms, then stops by itself. Results come from the scanner on the main thread.
     */
    public void startLeScan(long timeout) {
        // The scanner is fetched at every start and kept for stopLeScan.
        mScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // mScanning is set and listeners hear of the start before startScan is called.
        mScanning = true;
        for (BleEventCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onDiscoveryBleChange(true);
        }
        // No filters: every advertising device is reported.
        mScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
        // With a timeout of 8000, mStopScanRunnable calls stopLeScan 8 s later, which reports
        // onDiscoveryBleChange(false).
        mHandler.postDelayed(mStopScanRunnable, timeout);
    }

    public void stopLeScan() {
        // Returns early when no scan is running, so a repeated stop reports the end only once.
        if (!mScanning) {
            return;
        }
        // The pending stop is removed so it cannot cut short a scan started later.
        mHandler.removeCallbacks(mStopScanRunnable);
        mScanning = false;
        mScanner.stopScan(mScanCallback);
        for (BleEventCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onDiscoveryBleChange(false);
        }
    }

    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopLeScan();
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result can come without a scan record; rawData is then null, and BleScanInfo keeps
            // null.
            byte[] rawData = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
            BleScanInfo scanInfo = new BleScanInfo(result.getRssi(), rawData);
            // Each result goes to every listener, including repeats of the same device.
            for (BleEventCallback callback : new ArrayList<>(mCallbacks)) {
                callback.onDiscoveryBle(result.getDevice(), scanInfo);
            }
        }
    };

    /**
     * Drops any earlier link first: there is only one. The result arrives as onBleConnection.
     */
    public void connectBleDevice(BluetoothDevice device) {
        // The old link is closed without a disconnect event. Because mBluetoothGatt is replaced
        // next, any queued callback of the old link fails the identity check and is dropped.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // Reset so getConnectedBtDevice returns null until the new link reports STATE_CONNECTED.
        mConnected = false;
        mBluetoothDevice = device;
        // autoConnect is false, so this is a direct attempt. No timeout is set; the attempt ends
        // with the stack's state callback.
        mBluetoothGatt = device.connectGatt(MainApplication.getInstance(), false, mGattCallback);
    }

    /**
     * Drops and frees the link at once and reports it; no later callback of that link is passed on.
     */
    public void disconnectBleDevice(BluetoothDevice device) {
        // Does nothing without a link or when the device is not the linked one; BluetoothDevice
        // equality compares addresses.
        if (mBluetoothGatt == null || !mBluetoothDevice.equals(device)) {
            return;
        }
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        // Clearing mBluetoothGatt makes any later callback of this link fail the identity check,
        // so the report below is the only disconnect event.
        mBluetoothGatt = null;
        mConnected = false;
        for (BleEventCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onBleConnection(device, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    public BluetoothDevice getConnectedBtDevice() {
        // A link that is still connecting gives null here.
        return mConnected ? mBluetoothDevice : null;
    }

    /**
     * Writes data to the characteristic, with response. False when there is no link, no such
     * characteristic, or the stack refuses; otherwise the outcome arrives as onBleWriteStatus.
     */
    public boolean writeDataByBle(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Each missing step (link, service, characteristic) returns false with nothing sent;
        // before service discovery finishes, getService finds nothing.
        if (mBluetoothGatt == null) {
            return false;
        }
        BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            return false;
        }
        // The value stays on the characteristic object, and onCharacteristicWrite reads it back
        // from there.
        characteristic.setValue(data);
        // WRITE_TYPE_DEFAULT asks the device for a write response, and onCharacteristicWrite
        // carries the status of that response.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // Also false while the stack is busy with another operation, so one write must complete
        // before the next is started.
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Runs on a binder thread: each event is handed to the main thread and dropped there when its
     * link is no longer the current one.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dropped when the event belongs to a link that was replaced or dropped.
                    if (gatt != mBluetoothGatt) return;
                    BluetoothDevice device = mBluetoothDevice;
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mConnected = true;
                        for (BleEventCallback callback : new ArrayList<>(mCallbacks)) {
                            callback.onBleConnection(device, BluetoothProfile.STATE_CONNECTED);
                        }
                        // Discovery starts after listeners have heard of the connection; its
                        // result comes back as onServicesDiscovered.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Any disconnect closes and forgets the link, whether it was requested or
                        // lost. A failed connect attempt also ends here and is reported as
                        // disconnected.
                        gatt.close();
                        mBluetoothGatt = null;
                        mConnected = false;
                        for (BleEventCallback callback : new ArrayList<>(mCallbacks)) {
                            callback.onBleConnection(device, BluetoothProfile.STATE_DISCONNECTED);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) return;
                    // Listeners get the status and the service list whether or not discovery
                    // succeeded.
                    for (BleEventCallback callback : new ArrayList<>(mCallbacks)) {
                        callback.onBleServiceDiscovery(mBluetoothDevice, status, gatt.getServices());
                    }
                    // Notifications of the device's notify characteristic, when it has one.
                    BluetoothGattService service = gatt.getService(SERVICE_UUID);
                    BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(NOTIFY_UUID) : null;
                    // Without the service or the notify characteristic, no notification is set up
                    // and nothing more is reported.
                    if (characteristic == null) return;
                    // This only routes notifications to this client; the descriptor write below
                    // makes the device send them.
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // Its outcome arrives as onDescriptorWrite and is reported as
                        // onBleNotificationStatus.
                        gatt.writeDescriptor(descriptor);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) return;
                    // The descriptor's characteristic and that characteristic's service supply the
                    // two UUIDs listeners receive.
                    BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                    for (BleEventCallback callback : new ArrayList<>(mCallbacks)) {
                        callback.onBleNotificationStatus(mBluetoothDevice, characteristic.getService().getUuid(), characteristic.getUuid(), status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The value is taken now: the next notification replaces it.
            final byte[] data = characteristic.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) return;
                    for (BleEventCallback callback : new ArrayList<>(mCallbacks)) {
                        callback.onBleDataNotification(mBluetoothDevice, characteristic.getService().getUuid(), characteristic.getUuid(), data);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // The value is read on the binder thread when the write completes; it is the data
            // writeDataByBle set.
            final byte[] data = characteristic.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) return;
                    for (BleEventCallback callback : new ArrayList<>(mCallbacks)) {
                        // Every listener gets the status and the written bytes, so a transfer can
                        // advance its offset by data.length.
                        callback.onBleWriteStatus(mBluetoothDevice, characteristic.getService().getUuid(), characteristic.getUuid(), data, status);
                    }
                }
            });
        }
    };
}
