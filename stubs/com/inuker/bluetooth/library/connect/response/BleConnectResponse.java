/*
 * Stand-in for the BluetoothKit library's BleConnectResponse: the result of
 * BluetoothClient.connect, with the discovered services on success and null on failure.
 */
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile data);
}
