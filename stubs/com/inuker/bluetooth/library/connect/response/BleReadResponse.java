/*
 * Stand-in for the BluetoothKit library's BleReadResponse: the result and value of a
 * characteristic or descriptor read.
 */
package com.inuker.bluetooth.library.connect.response;

public interface BleReadResponse {
    void onResponse(int code, byte[] data);
}
