// Stand-in for the Jieli OTA SDK: replaces its store of device info.
package com.jieli.jl_bt_ota.tool;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;

public class DeviceStatusManager {

    private static DeviceStatusManager sInstance;

    public static DeviceStatusManager getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceStatusManager();
        }
        return sInstance;
    }

    /**
     * Device info only comes over the device's own protocol, which this stand-in does not speak:
     * none is known, so null.
     */
    public TargetInfoResponse getDeviceInfo(BluetoothDevice device) {
        return null;
    }
}
