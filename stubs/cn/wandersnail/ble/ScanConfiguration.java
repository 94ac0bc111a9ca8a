/*
 * Stand-in for the EasyBLE library's ScanConfiguration: the setters MainApplication chains. No
 * scan runs through EasyBLE in the app, so it keeps nothing.
 */
package cn.wandersnail.ble;

import android.bluetooth.le.ScanSettings;

public class ScanConfiguration {

    public ScanConfiguration setScanSettings(ScanSettings scanSettings) {
        return this;
    }

    public ScanConfiguration setAcceptSysConnectedDevice(boolean accept) {
        return this;
    }

    public ScanConfiguration setOnlyAcceptBleDevice(boolean only) {
        return this;
    }
}
