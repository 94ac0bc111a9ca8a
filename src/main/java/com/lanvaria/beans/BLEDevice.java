package com.lanvaria.beans;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by an LE scan, with its signal strength.
 */
public class BLEDevice {
    public BluetoothDevice device;
    public int rssi;

    public BLEDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

}
