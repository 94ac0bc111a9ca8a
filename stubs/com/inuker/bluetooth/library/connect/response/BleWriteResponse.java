/*
 * Stand-in for the BluetoothKit library's BleWriteResponse: the result of a characteristic or
 * descriptor write.
 */
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
