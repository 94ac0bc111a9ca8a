/*
 * Runs one legacy LE scan and one GATT link for callers that listen for results.
 * startDiscoveryDevice starts the scan and posts a main-thread timeout that stops it and calls
 * onDiscoveryOutTime; stopDiscoveryDevice cancels that timeout. connectBleDevice stores the
 * device, timeout and three UUIDs, and reconnectBleDevice reuses them to open a fresh link,
 * guarded by a timeout that closes it if no connected state arrives in time. The GATT callback
 * reports link state, checks that the service holds both characteristics, switches on
 * notifications and forwards notify data. reconnectBleDevice and disConnectDevice do nothing until
 * connectBleDevice has run.
 */
package com.lanvaria.tool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanvaria.beans.BLEDevice;
import com.lanvaria.interfaces.OnBleConnectListener;
import com.lanvaria.interfaces.OnDeviceSearchListener;

import java.util.UUID;

/**
 * 类说明：  一条GATT连接和一次LE扫描，结果通过监听回调
 */

public class BLEManager {

    /** 通知特征的客户端配置描述符 */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** 未协商MTU时的默认值 */
    private static final int DEFAULT_MTU = 23;

    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Both timeout runnables run on the main thread through this Handler.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private OnDeviceSearchListener mOnDeviceSearchListener;
    /**
     * Holds what startLeScan returned, so a scan the adapter refused leaves it false.
     */
    private boolean isDiscovery;

    private BluetoothDevice mBluetoothDevice;
    private BluetoothGatt mBluetoothGatt;
    private OnBleConnectListener mOnBleConnectListener;
    private UUID mServiceUUID, mNotifyUUID, mWriteUUID;
    /**
     * Milliseconds the connect timeout waits; kept so reconnectBleDevice can reuse it.
     */
    private long mConnectOutTime;
    /**
     * Set on STATE_CONNECTED. It decides whether a later disconnect is reported as
     * onDisConnectSuccess or as onConnectFailure, and it keeps the timeout from closing a live
     * link.
     */
    private boolean isConnected;

    /**
     * 开始扫描，scanTime毫秒后停止并回调onDiscoveryOutTime
     */
    public void startDiscoveryDevice(OnDeviceSearchListener onDeviceSearchListener, long scanTime) {
        mOnDeviceSearchListener = onDeviceSearchListener;
        // The listener is stored before the scan starts, so the first result already has somewhere
        // to go.
        isDiscovery = mBluetoothAdapter.startLeScan(mLeScanCallback);
        // The timeout is posted even when the scan was refused. With scanTime 10000,
        // onDiscoveryOutTime arrives 10 s later unless stopDiscoveryDevice runs first.
        mHandler.postDelayed(mScanOutTimeRunnable, scanTime);
    }

    public void stopDiscoveryDevice() {
        // The pending timeout is removed first, so a manual stop is not followed by
        // onDiscoveryOutTime.
        mHandler.removeCallbacks(mScanOutTimeRunnable);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        isDiscovery = false;
    }

    public boolean isDiscovery() {
        return isDiscovery;
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Every advertisement is forwarded, so the same device can arrive many times and the
            // listener has to drop repeats.
            mOnDeviceSearchListener.onDeviceFound(new BLEDevice(device, rssi));
        }
    };

    private Runnable mScanOutTimeRunnable = new Runnable() {
        @Override
        public void run() {
            stopDiscoveryDevice();
            mOnDeviceSearchListener.onDiscoveryOutTime();
        }
    };

    /**
     * 连接设备，outTime毫秒内没连上则回调onConnectFailure；服务发现后打开通知特征的通知
     */
    public void connectBleDevice(Context context, BluetoothDevice bluetoothDevice, long outTime, String serviceUUID,
                                 String notifyUUID, String writeUUID, OnBleConnectListener onBleConnectListener) {
        mBluetoothDevice = bluetoothDevice;
        mConnectOutTime = outTime;
        // A malformed UUID string throws IllegalArgumentException here, before the listener is
        // replaced or any link is opened.
        mServiceUUID = UUID.fromString(serviceUUID);
        mNotifyUUID = UUID.fromString(notifyUUID);
        mWriteUUID = UUID.fromString(writeUUID);
        mOnBleConnectListener = onBleConnectListener;
        reconnectBleDevice(context);
    }

    /**
     * 用上一次connectBleDevice的参数重新连接，旧的连接先关闭
     */
    public void reconnectBleDevice(Context context) {
        // Without a stored device there are no parameters to reuse, so nothing happens.
        if (mBluetoothDevice == null) return;
        // The old link is closed before the new one opens, so only one BluetoothGatt is held at a
        // time.
        closeGatt();
        // Reset so that a disconnect of the new link before it connects counts as a connect
        // failure.
        isConnected = false;
        // autoConnect is false, so this is a direct attempt; the state callback or the timeout
        // below decides its outcome.
        mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback);
        mOnBleConnectListener.onConnecting(mBluetoothGatt, mBluetoothDevice);
        // A timeout left from an earlier attempt is removed, so only the newest attempt's timeout
        // is pending.
        mHandler.removeCallbacks(mConnectOutTimeRunnable);
        mHandler.postDelayed(mConnectOutTimeRunnable, mConnectOutTime);
    }

    /**
     * 断开连接，断开后在回调里关闭并回调onDisConnectSuccess
     */
    public void disConnectDevice() {
        if (mBluetoothGatt == null) return;
        // The connect timeout is dropped so it cannot report a failure for a link that is being
        // taken down on purpose.
        mHandler.removeCallbacks(mConnectOutTimeRunnable);
        mOnBleConnectListener.onDisConnecting(mBluetoothGatt, mBluetoothDevice);
        // Closing is left to onConnectionStateChange. It reports onDisConnectSuccess only if the
        // link had connected, and onConnectFailure otherwise.
        mBluetoothGatt.disconnect();
    }

    private void closeGatt() {
        if (mBluetoothGatt != null) {
            // disconnect drops the remote link, then close releases the client, after which the
            // stack sends no more callbacks for it.
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    private Runnable mConnectOutTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Nothing to do if the link is already gone or connected meanwhile.
            if (mBluetoothGatt == null || isConnected) return;
            // The object is saved because closeGatt sets mBluetoothGatt to null, and the listener
            // still receives the timed-out link.
            BluetoothGatt gatt = mBluetoothGatt;
            closeGatt();
            // The closed link sends no further state callback, so this is the only failure report
            // for a timeout.
            mOnBleConnectListener.onConnectFailure(gatt, mBluetoothDevice, "连接超时", BluetoothGatt.GATT_FAILURE);
        }
    };

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The link connected in time: the timeout is cancelled and isConnected is set
                // before the listener hears of it.
                mHandler.removeCallbacks(mConnectOutTimeRunnable);
                isConnected = true;
                mOnBleConnectListener.onConnectSuccess(gatt, device, DEFAULT_MTU);
                // Discovery starts after the listener has been told of the connection; its result
                // comes to onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mHandler.removeCallbacks(mConnectOutTimeRunnable);
                // The link is closed on every disconnect, whether disConnectDevice asked for it or
                // the link was lost.
                gatt.close();
                // mBluetoothGatt is cleared only if it is still this link, so the disconnect of an
                // old link cannot drop a newer one.
                if (gatt == mBluetoothGatt) mBluetoothGatt = null;
                // 连上过才算断开，否则是连接失败
                if (isConnected) {
                    isConnected = false;
                    mOnBleConnectListener.onDisConnectSuccess(gatt, device, status);
                } else {
                    mOnBleConnectListener.onConnectFailure(gatt, device, "连接失败", status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(mServiceUUID);
            // Discovery counts as failed unless the status is success and the service holds both
            // the notify and the write characteristic.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null
                    || service.getCharacteristic(mNotifyUUID) == null || service.getCharacteristic(mWriteUUID) == null) {
                mOnBleConnectListener.onServiceDiscoveryFailed(gatt, gatt.getDevice(), "未找到服务或特征，status= " + status);
                return;
            }
            // 打开通知特征的通知
            BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(mNotifyUUID);
            // setCharacteristicNotification only routes notifications to this client; writing
            // ENABLE_NOTIFICATION_VALUE to the descriptor is what makes the device send them.
            gatt.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CCCD_UUID);
            // Without the descriptor the write is skipped, and discovery is still reported as
            // succeeded.
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // Reported as soon as the descriptor write is queued, before its outcome is known.
            mOnBleConnectListener.onServiceDiscoverySucceed(gatt, gatt.getDevice(), status);
        }

        // Android 13 以前的通知回调
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Reads the value here and hands it to the three-argument form, so older and newer
            // platform versions share one path.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Only the notify characteristic is passed on; notifications from any other
            // characteristic are dropped.
            if (mNotifyUUID.equals(characteristic.getUuid())) {
                mOnBleConnectListener.onReceiveMessage(gatt, gatt.getDevice(), characteristic, value);
            }
        }
    };

}
