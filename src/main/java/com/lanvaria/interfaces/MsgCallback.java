/*
 * Callback pair for an android.os.Message: one for reset, one for normal delivery.
 */
package com.lanvaria.interfaces;

import android.os.Message;

public interface MsgCallback {
    void onReset(Message msg);

    void onCallback(Message msg);
}
