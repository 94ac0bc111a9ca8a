/*
 * Declares the events one GATT link reports to its listener. BLEManager calls onConnecting when a
 * link opens, then onConnectSuccess or onConnectFailure. After that it calls one of the two
 * service discovery events, and onReceiveMessage for each notification of the notify
 * characteristic.
 */
package com.lanvaria.interfaces;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Events of one GATT link: connecting, connected, service discovery, data, writes and disconnect.
 */
public interface OnBleConnectListener {
    void onConnecting(BluetoothGatt gatt, BluetoothDevice device);

    /**
     * BLEManager passes 23, the default MTU, because it does not negotiate one.
     */
    void onConnectSuccess(BluetoothGatt gatt, BluetoothDevice device, int mtu);

    /**
     * status is the stack's status, or GATT_FAILURE when BLEManager's connect timeout fired first.
     */
    void onConnectFailure(BluetoothGatt gatt, BluetoothDevice device, String exception, int status);

    /**
     * Called only for a link that had reached the connected state.
     */
    void onDisConnectSuccess(BluetoothGatt gatt, BluetoothDevice device, int status);

    void onDisConnecting(BluetoothGatt gatt, BluetoothDevice device);

    void onServiceDiscoverySucceed(BluetoothGatt gatt, BluetoothDevice device, int status);

    void onServiceDiscoveryFailed(BluetoothGatt gatt, BluetoothDevice device, String exception);

    void onReceiveMessage(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] curData);

    void onReceiveError(String exception);

    void onWriteSuccess(BluetoothGatt gatt, BluetoothDevice device, byte[] curData);

    void onWriteFailure(BluetoothGatt gatt, BluetoothDevice bleAddress, byte[] curData, String exception);

    void onMTUSetFailure(String exception);

    void onMTUSetSuccess(String status, int mtu);

    void onReadRssi(BluetoothGatt gatt, int rssi, int status);
}
