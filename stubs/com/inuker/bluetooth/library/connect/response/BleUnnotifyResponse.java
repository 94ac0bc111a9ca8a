/*
 * Stand-in for the BluetoothKit library's BleUnnotifyResponse: the result of unnotify/unindicate.
 */
package com.inuker.bluetooth.library.connect.response;

public interface BleUnnotifyResponse {
    void onResponse(int code);
}
