/*
 * Stand-in for the BluetoothKit library's BleNotifyResponse: the result of notify/indicate and
 * then each value the device sends.
 */
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
