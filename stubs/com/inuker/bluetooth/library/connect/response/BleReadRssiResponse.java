/*
 * Stand-in for the BluetoothKit library's BleReadRssiResponse: the result of readRssi.
 */
package com.inuker.bluetooth.library.connect.response;

public interface BleReadRssiResponse {
    void onResponse(int code, Integer data);
}
