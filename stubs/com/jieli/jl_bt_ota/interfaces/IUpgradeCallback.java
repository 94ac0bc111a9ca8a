// Stand-in for the Jieli OTA SDK: replaces its firmware upgrade callback.
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

public interface IUpgradeCallback {
    void onStartOTA();

    void onNeedReconnect(String addr);

    /**
     * progress: percent of the firmware bytes sent, 0..100.
     */
    void onProgress(int type, float progress);

    void onStopOTA();

    void onCancelOTA();

    void onError(BaseError error);
}
