/*
 * Stand-in for the BluetoothKit library's BluetoothStateListener: the adapter turned on (true) or
 * off (false).
 */
package com.inuker.bluetooth.library.connect.listener;

public interface BluetoothStateListener {
    void onBluetoothStateChanged(boolean openOrClosed);
}
