// Stand-in for the Jieli OTA SDK: replaces its Bluetooth event callback; every method is empty
// and a listener overrides the ones it wants.
package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.model.BleScanMessage;
import com.jieli.jl_bt_ota.model.base.BaseError;

public abstract class BtEventCallback {

    public void onAdapterStatus(boolean bEnabled, boolean bHasDevice) {
    }

    public void onDiscoveryStatus(boolean bIsDiscovery, boolean isScanBLEDevice) {
    }

    public void onDiscovery(BluetoothDevice device) {
    }

    public void onDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage) {
    }

    public void onBondStatus(BluetoothDevice device, int bondStatus) {
    }

    public void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
    }

    public void onBtDeviceConnection(BluetoothDevice device, int status) {
    }

    /**
     * status 1: connected, 0: disconnected.
     */
    public void onConnection(BluetoothDevice device, int status) {
    }

    public void onReceiveData(BluetoothDevice device, byte[] data) {
    }

    public void onA2dpStatus(BluetoothDevice device, int status) {
    }

    public void onHfpStatus(BluetoothDevice device, int status) {
    }

    public void onError(BaseError error) {
    }
}
