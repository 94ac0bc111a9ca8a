package com.lanvaria.beans;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned device with its signal strength and raw scan record.
 */
public class SearchResult {
    public BluetoothDevice device;
    public int rssi;
    public byte[] scanRecord;

    public SearchResult(BluetoothDevice device) {
        this.device = device;
    }

    public SearchResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    /**
     * Results for the same device are equal, so a list holds each device once however often it
     * is reported.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SearchResult && device.equals(((SearchResult) o).device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

}
