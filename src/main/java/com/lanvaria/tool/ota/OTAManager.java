package com.lanvaria.tool.ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import com.lanvaria.tool.ota.ble.BleManager;
import com.lanvaria.tool.ota.ble.interfaces.BleEventCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Sends a firmware image over BleManager's link to the write characteristic, in blocks of at most
 * BLOCK_SIZE bytes, each block after the device confirmed the one before. The device's own upgrade
 * protocol cannot be had: this is a plain transfer that reports the bytes really sent.
 */
public class OTAManager {

    /** The default ATT payload (MTU 23 - 3). */
    private static final int BLOCK_SIZE = 20;

    private static final int ERROR_NOT_SUPPORTED = 1;
    private static final int ERROR_NO_FIRMWARE = 2;
    private static final int ERROR_WRITE_FAILED = 3;
    private static final int ERROR_DISCONNECTED = 4;

    private final BleManager mBleManager = BleManager.getInstance();
    private final List<BtEventCallback> mBtEventCallbacks = new ArrayList<>();
    private final BluetoothOption mBluetoothOption = new BluetoothOption();
    private IUpgradeCallback mUpgradeCallback;
    private byte[] mFirmware;
    private int mOffset;
    private boolean mOTA;
    private String mReconnectAddr;

    /**
     * The link and its context live in BleManager, so the context is not kept here.
     */
    public OTAManager(Context context) {
    }

    public void init() {
        mBleManager.registerBleEventCallback(mBleEventCallback);
    }

    public void registerBluetoothCallback(BtEventCallback callback) {
        mBtEventCallbacks.add(callback);
    }

    public void queryMandatoryUpdate(IActionCallback<TargetInfoResponse> callback) {
        // Not code 0: the device's own query protocol and its device info cannot be had.
        callback.onError(new BaseError(ERROR_NOT_SUPPORTED, "query mandatory update is not supported"));
    }

    public BluetoothDevice getConnectedDevice() {
        return mBleManager.getConnectedBtDevice();
    }

    public BluetoothOption getBluetoothOption() {
        return mBluetoothOption;
    }

    public void startOTA(IUpgradeCallback callback) {
        mUpgradeCallback = callback;
        mFirmware = mBluetoothOption.getFirmwareFileData();
        mOffset = 0;
        mOTA = true;
        callback.onStartOTA();
        if (mFirmware == null) {
            onFailed(new BaseError(ERROR_NO_FIRMWARE, "no firmware data"));
            return;
        }
        sendNextBlock();
    }

    public void cancelOTA() {
        if (mOTA) {
            mOTA = false;
            mUpgradeCallback.onCancelOTA();
        }
    }

    public boolean isOTA() {
        return mOTA;
    }

    /**
     * Kept for a device that comes back under another address; this plain transfer never needs it.
     */
    public void setReconnectAddr(String addr) {
        mReconnectAddr = addr;
    }

    /**
     * Stops passing on events; a running transfer stops silently.
     */
    public void release() {
        mOTA = false;
        mBleManager.unregisterBleEventCallback(mBleEventCallback);
        mBtEventCallbacks.clear();
    }

    private void sendNextBlock() {
        int length = Math.min(BLOCK_SIZE, mFirmware.length - mOffset);
        byte[] block = Arrays.copyOfRange(mFirmware, mOffset, mOffset + length);
        if (!mBleManager.writeDataByBle(BleManager.SERVICE_UUID, BleManager.WRITE_UUID, block)) {
            onFailed(new BaseError(ERROR_WRITE_FAILED, "write failed at byte " + mOffset));
        }
    }

    private void onFailed(BaseError error) {
        mOTA = false;
        mUpgradeCallback.onError(error);
    }

    private final BleEventCallback mBleEventCallback = new BleEventCallback() {
        @Override
        public void onBleConnection(BluetoothDevice device, int status) {
            super.onBleConnection(device, status);
            // 1: connected, 0: disconnected
            int connection = status == BluetoothProfile.STATE_CONNECTED ? 1 : 0;
            for (BtEventCallback callback : new ArrayList<>(mBtEventCallbacks)) {
                callback.onConnection(device, connection);
            }
            if (connection == 0 && mOTA) {
                onFailed(new BaseError(ERROR_DISCONNECTED, "link lost at byte " + mOffset));
            }
        }

        @Override
        public void onBleWriteStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data, int status) {
            super.onBleWriteStatus(device, serviceUuid, characteristicUuid, data, status);
            if (!mOTA || !BleManager.WRITE_UUID.equals(characteristicUuid)) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onFailed(new BaseError(ERROR_WRITE_FAILED, "write failed at byte " + mOffset + ", status " + status));
                return;
            }
            mOffset += data.length;
            mUpgradeCallback.onProgress(0, mOffset * 100f / mFirmware.length);
            if (mOffset >= mFirmware.length) {
                mOTA = false;
                mUpgradeCallback.onStopOTA();
            } else {
                sendNextBlock();
            }
        }
    };
}
