/*
 * Stand-in for the BluetoothKit library's BluetoothBondListener: a device's bond state changed
 * (BluetoothDevice BOND_NONE / BOND_BONDING / BOND_BONDED).
 */
package com.inuker.bluetooth.library.receiver.listener;

public interface BluetoothBondListener {
    void onBondStateChanged(String mac, int bondState);
}
