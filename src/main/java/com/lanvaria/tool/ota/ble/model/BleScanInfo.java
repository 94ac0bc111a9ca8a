package com.lanvaria.tool.ota.ble.model;

import java.util.Arrays;

/**
 * One LE scan result: its RSSI and the raw advertising record (null when the scan gave none).
 */
public class BleScanInfo {

    private final int mRssi;
    private final byte[] mRawData;

    public BleScanInfo(int rssi, byte[] rawData) {
        mRssi = rssi;
        mRawData = rawData;
    }

    public int getRssi() {
        return mRssi;
    }

    @Override
    public String toString() {
        return "BleScanInfo{rssi=" + mRssi + ", rawData=" + Arrays.toString(mRawData) + "}";
    }
}
