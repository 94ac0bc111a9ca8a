/*
 * Stand-in for the BluetoothKit library's BluetoothLog: writes the message to android.util.Log.
 */
package com.inuker.bluetooth.library.utils;

import android.util.Log;

public class BluetoothLog {
    private static final String TAG = "BluetoothLog";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
