/*
 * Stand-in for the BluetoothKit library's BleGattProfile: the services discovered on a connection.
 */
package com.inuker.bluetooth.library.model;

import android.bluetooth.BluetoothGattService;

import java.util.List;

public class BleGattProfile {
    private final List<BluetoothGattService> mServices;

    public BleGattProfile(List<BluetoothGattService> services) {
        mServices = services;
    }
}
