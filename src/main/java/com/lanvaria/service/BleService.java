/*
 * Bound service that owns one BluetoothGatt client for a BLE device and reports its events as
 * broadcasts. Clients bind, get the instance through LocalBinder, call connect with an adapter and
 * address, and later call sendData; unbinding closes the client. The GATT callback drives the
 * rest: on connect it broadcasts and starts service discovery, a successful discovery enables
 * notifications on the read characteristic, and each notification is rebroadcast. Writes go to a
 * separate write characteristic in the same service. A missing client, service or read
 * characteristic ends notification setup with ACTION_CONNECTING_FAIL.
 */
package com.lanvaria.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.List;
import java.util.UUID;

public class BleService extends Service {

    private final String TAG = BleService.class.getSimpleName();

    private BluetoothGatt mBluetoothGatt;

    /**
     * Set by connect and the callback to one of the three constants below. They hold the same
     * values as BluetoothProfile's disconnected, connecting and connected states.
     */
    private int mConnectionState = 0;
    private final int STATE_DISCONNECTED = 0;
    private final int STATE_CONNECTING = 1;
    private final int STATE_CONNECTED = 2;

    /**
     * Intent actions sent with sendBroadcast, which receivers register for by these strings.
     * EXTRA_DATA carries the notified bytes as a byte array.
     */
    public static final String ACTION_GATT_CONNECTED = "com.rx.ble.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.rx.ble.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.rx.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.rx.ble.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.rx.ble.EXTRA_DATA";
    public static final String ACTION_CONNECTING_FAIL = "com.rx.ble.ACTION_CONNECTING_FAIL";

    private final UUID SERVICE_UUID = UUID.fromString("0000ae30-0000-1000-8000-00805f9b34fb");

    private final UUID CHARACTERISTIC_READ_UUID = UUID.fromString("0000ae05-0000-1000-8000-00805f9b34fb");
    private final UUID CHARACTERISTIC_WRITE_UUID = UUID.fromString("0000ae03-0000-1000-8000-00805f9b34fb");

    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, whose value turns
     * notifications on or off on the device.
     */
    private final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing here frees the GATT client when clients unbind; disconnect alone would keep it
        // open.
        release();
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private void sendBleBroadcast(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Only values from the read characteristic are attached. A change on any other characteristic
     * is broadcast without EXTRA_DATA.
     */
    private void sendBleBroadcast(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        final UUID uuid = characteristic.getUuid();

        if (CHARACTERISTIC_READ_UUID.equals(uuid)) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        }
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                sendBleBroadcast(ACTION_GATT_CONNECTED);
                // Discovery runs on the stored client. Its result arrives in onServicesDiscovered,
                // which then enables notifications.
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                sendBleBroadcast(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setBleNotification(true);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            sendBleBroadcast(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    /**
     * Returns false without touching the current client when the adapter is null, the address is
     * empty or no device is found. A true result means a connection attempt began, not that it
     * succeeded; success is reported by ACTION_GATT_CONNECTED.
     */
    public boolean connect(final BluetoothAdapter bluetoothAdapter, final String address) {

        if (bluetoothAdapter == null || TextUtils.isEmpty(address)) {
            return false;
        }

        final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        if (bluetoothDevice == null) {
            return false;
        }

        // An earlier client is closed first, so it does not hold a Bluetooth client slot.
        release();
        // autoConnect is false, so the system makes a direct connection attempt instead of waiting
        // for the device to come into range.
        mBluetoothGatt = bluetoothDevice.connectGatt(this, false, mGattCallback);
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Asks the device to drop the link but keeps mBluetoothGatt, so callbacks still arrive and
     * release is still needed afterwards.
     */
    public void disconnect() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * Closes and forgets the client. Calling it again does nothing, since the field is then null.
     */
    public void release() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Each early return sends ACTION_CONNECTING_FAIL, so receivers learn that setup failed when
     * the client, service or read characteristic is absent.
     */
    public void setBleNotification(boolean isEnable) {

        final BluetoothGattService bluetoothGattService;
        final BluetoothGattCharacteristic bluetoothGattCharacteristic;

        // exist service ?
        if (mBluetoothGatt == null) {
            sendBleBroadcast(ACTION_CONNECTING_FAIL);
            return;
        }

        bluetoothGattService = mBluetoothGatt.getService(SERVICE_UUID);
        if (bluetoothGattService == null) {
            sendBleBroadcast(ACTION_CONNECTING_FAIL);
            return;
        }

        bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(CHARACTERISTIC_READ_UUID);
        if (bluetoothGattCharacteristic == null) {
            sendBleBroadcast(ACTION_CONNECTING_FAIL);
            return;
        }

        final List<BluetoothGattDescriptor> bluetoothGattDescriptors = bluetoothGattCharacteristic.getDescriptors();
        for (BluetoothGattDescriptor descriptor : bluetoothGattDescriptors) {
            // Only the client configuration descriptor switches notifications.
            if (!DESCRIPTOR_UUID.equals(descriptor.getUuid())) continue;
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // isEnable picks the enable or disable value that is written to the device.
            if (isEnable) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
            }
        }
        // Registers the characteristic locally, so its notifications reach
        // onCharacteristicChanged.
        mBluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
    }

    /**
     * Returns false when there is no client, service or write characteristic. Otherwise it returns
     * the result of writeCharacteristic, which only reports whether the write was started.
     */
    public boolean sendData(byte[] data) {
        final BluetoothGattService bluetoothGattService = mBluetoothGatt != null ? mBluetoothGatt.getService(SERVICE_UUID) : null;
        if (bluetoothGattService == null) {
            return false;
        }
        final BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(CHARACTERISTIC_WRITE_UUID);
        if (bluetoothGattCharacteristic == null) {
            return false;
        }
        bluetoothGattCharacteristic.setValue(data);
        return mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
    }
}
