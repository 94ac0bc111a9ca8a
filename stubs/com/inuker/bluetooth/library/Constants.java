/*
 * Stand-in for the BluetoothKit library's Constants: the result, status and request-type codes
 * that ControlActivity and the BluetoothClient stand-in use.
 */
package com.inuker.bluetooth.library;

public class Constants {
    // Results passed to the responses' onResponse
    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_FAILED = -1;
    public static final int REQUEST_CANCELED = -2;
    public static final int REQUEST_TIMEDOUT = -3;

    // Link status passed to BleConnectStatusListener and returned by getConnectStatus
    public static final int STATUS_CONNECTED = 0x10;
    public static final int STATUS_DISCONNECTED = 0x20;

    // Request types for clearRequest; TYPE_ALL clears every queued request of the address
    public static final int TYPE_ALL = 0;
    public static final int TYPE_READ = 1;
    public static final int TYPE_WRITE = 2;
    public static final int TYPE_NOTIFY = 3;
    public static final int TYPE_RSSI = 4;
}
