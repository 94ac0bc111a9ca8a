/*
 * Stand-in for the BluetoothKit library's SearchResult: one device found by a search, with its
 * rssi and raw scan record.
 */
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

public class SearchResult {
    public BluetoothDevice device;
    public int rssi;
    public byte[] scanRecord;

    public SearchResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    // "NULL" when the device has no name
    public String getName() {
        String name = device.getName();
        return name != null ? name : "NULL";
    }

    public String getAddress() {
        return device.getAddress();
    }
}
