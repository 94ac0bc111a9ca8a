/*
 * Stand-in for the BluetoothKit library's BleConnectStatusListener: link status changes of one
 * address (Constants.STATUS_CONNECTED / STATUS_DISCONNECTED).
 */
package com.inuker.bluetooth.library.connect.listener;

public interface BleConnectStatusListener {
    void onConnectStatusChanged(String mac, int status);
}
