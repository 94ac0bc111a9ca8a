/*
 * BleManager delivers adapter on and off, scan start and end, scan results, link state, discovery,
 * notification setup, notification data and write results through these hooks. It calls them on
 * every registered listener in turn, iterating over a copy of the list.
 */
package com.lanvaria.tool.ota.ble.interfaces;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import com.lanvaria.tool.ota.ble.model.BleScanInfo;

import java.util.List;
import java.util.UUID;

/**
 * BleManager's events, all on the main thread. Every method is empty; a listener overrides the
 * ones it wants.
 */
public abstract class BleEventCallback {

    /**
     * True when the adapter reached STATE_ON and false for STATE_OFF; BleManager does not report
     * the states in between.
     */
    public void onAdapterChange(boolean bEnabled) {
    }

    public void onDiscoveryBleChange(boolean bStart) {
    }

    public void onDiscoveryBle(BluetoothDevice device, BleScanInfo scanInfo) {
    }

    /**
     * status: BluetoothProfile.STATE_CONNECTED or STATE_DISCONNECTED.
     */
    public void onBleConnection(BluetoothDevice device, int status) {
    }

    /**
     * status is the discovery status; services are passed even when it is not success.
     */
    public void onBleServiceDiscovery(BluetoothDevice device, int status, List<BluetoothGattService> services) {
    }

    public void onBleNotificationStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, int status) {
    }

    public void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
    }

    public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data) {
    }

    /**
     * data is the value the characteristic held when the write completed, which is the bytes
     * writeDataByBle sent.
     */
    public void onBleWriteStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data, int status) {
    }

    public void onConnectionUpdated(BluetoothDevice device, int interval, int latency, int timeout, int status) {
    }
}
