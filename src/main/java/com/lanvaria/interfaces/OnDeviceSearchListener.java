/*
 * Receives each found BLEDevice during a search, plus an onDiscoveryOutTime notice.
 */
package com.lanvaria.interfaces;

import com.lanvaria.beans.BLEDevice;

public interface OnDeviceSearchListener {
    void onDeviceFound(BLEDevice device);

    void onDiscoveryOutTime();
}
