/*
 * Stand-in for the EasyBLE library's ScanConfiguration: keeps the scan settings and filters set
 * by MainApplication.
 */
package cn.wandersnail.ble;

import android.bluetooth.le.ScanSettings;

public class ScanConfiguration {
    private ScanSettings mScanSettings;
    private boolean isAcceptSysConnectedDevice;
    private boolean isOnlyAcceptBleDevice;

    public ScanConfiguration setScanSettings(ScanSettings scanSettings) {
        mScanSettings = scanSettings;
        return this;
    }

    public ScanConfiguration setAcceptSysConnectedDevice(boolean accept) {
        isAcceptSysConnectedDevice = accept;
        return this;
    }

    public ScanConfiguration setOnlyAcceptBleDevice(boolean only) {
        isOnlyAcceptBleDevice = only;
        return this;
    }
}
