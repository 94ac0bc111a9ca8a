/*
 * Lets the user pick a Bluetooth LE device, connect to it through the shared BleManager, and send
 * one of two firmware images stored as raw resources to it through OTAManager, with progress on a
 * seek bar. onCreate builds the main-thread handler, the views and the OTA manager. onStart
 * registers the BLE event listener and connects the device passed in the intent. The scan button
 * clears the result lists, opens a picker dialog and starts a 12-second scan whose results fill
 * that dialog; picking a row connects that device. The update buttons load a raw image and start
 * the OTA run, whose callbacks drive the isUpload flag and the progress widgets.
 */
package com.lanvaria.bluetoothcar;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BleScanMessage;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import com.jieli.jl_bt_ota.tool.DeviceStatusManager;
import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.FileUtil;
import com.lanvaria.beans.SearchResult;
import com.lanvaria.dialog.RecycleDialog;
import com.lanvaria.interfaces.OnSelectedListener;
import com.lanvaria.tool.ota.OTAManager;
import com.lanvaria.tool.ota.ble.BleManager;
import com.lanvaria.tool.ota.ble.interfaces.BleEventCallback;
import com.lanvaria.tool.ota.ble.model.BleScanInfo;
import com.lanvaria.utils.AppUtil;
import com.lanvaria.utils.AppUtils;
import com.lanvaria.utils.BufChangeHex;
import com.lanvaria.utils.SoundPoolUtil;
import com.lanvaria.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UpdateActivity extends AppCompatActivity implements View.OnClickListener{

    private final String TAG = "UpdateActivity";
    /**
     * Device to connect. It starts as the intent extra, is replaced when the user picks a row in
     * the dialog, and is reconnected on each onStart when not null.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * Devices already listed in the current scan, used only for the duplicate check in
     * onDiscoveryBle. initData creates it anew before each scan started from the scan button.
     */
    private List<BluetoothDevice> mBluetoothDeviceList;
    /**
     * Rows handed to the picker dialog, added in step with mBluetoothDeviceList and in the same
     * order.
     */
    private List<SearchResult>mDatasList;
    private ImageView mBackIV;
    private TextView mTitleTV;
    private TextView mUpdateTV;
    private TextView mUpdateTV1;
    private TextView mScanTV;
    private TextView mUpdateTitleTV;
    private SeekBar mUpdateSeekbar;
    private SharedPreferences.Editor editor;
    /**
     * One BleManager instance is shared through getInstance, so this activity adds its listener in
     * onStart and removes it in onStop instead of owning the manager.
     */
    BleManager bleManager = BleManager.getInstance();
    /**
     * Created in initUpgrade during onCreate and released in onDestroy. The connection callback
     * and both startOTA methods dereference it, so it must exist before any of them runs.
     */
    OTAManager otaManager;
    /**
     * Bound to the main looper with mCallback. Here it carries only the scan timeout message.
     */
    private Handler mHandler;
    /**
     * Set true by onStartOTA and cleared by onStopOTA, onCancelOTA and onError. While it is true,
     * every button in onClick shows a toast instead of acting.
     */
    private boolean isUpload;
    /**
     * Built lazily by the first showRecycleDialog call and then reused, so its listener is created
     * once.
     */
    private RecycleDialog recycleDialog;
    private SearchResult mSearchResultDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update);
        mHandler = new Handler(getMainLooper(), mCallback);
        SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
        editor = sp.edit();
        initView();
        // The "devaddr" extra is read as a BluetoothDevice parcelable. When it is absent the field
        // stays null and onStart does not connect.
        mBluetoothDevice = getIntent().getParcelableExtra("devaddr");
        // Runs after the views exist and before onStart, so otaManager is ready by the time any
        // connection event reaches btEventCallback.
        initUpgrade();
    }

    /**
     * Only MSG_SCANING_STATUS is acted on, by stopping the scan. Returning false lets the
     * Handler's own handleMessage run as well.
     */
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCANING_STATUS:
                    stopScan();
                    break;
            }
            return false;
        }
    };

    private void initView() {
        mBackIV = findViewById(R.id.update_back);
        mTitleTV = findViewById(R.id.tv_update_title);
        mUpdateTV = findViewById(R.id.iv_update);
        mUpdateTV1 = findViewById(R.id.iv_update_1);
        mScanTV = findViewById(R.id.iv_scan );
        mUpdateTitleTV = findViewById(R.id.update_title);
        mUpdateSeekbar = findViewById(R.id.update_seekbar);
        mBackIV.setOnClickListener(this);
        mUpdateTV.setOnClickListener(this);
        mUpdateTV1.setOnClickListener(this);
        mScanTV.setOnClickListener(this);
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        bleManager.registerBleEventCallback(bleEventCallback);
        if(mBluetoothDevice != null){
            // This runs on every onStart, not just the first. A link to this device that is
            // already up is kept.
            connectBtDevice(mBluetoothDevice);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        bleManager.unregisterBleEventCallback(bleEventCallback);
    }

    @Override
    protected void onDestroy() {
        // The OTA manager is released before the superclass tears down the activity.
        otaManager.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // Each branch first checks isUpload, so nothing but a toast happens while an upload is
        // running.
        switch (v.getId()) {
            case R.id.update_back:
                if(!isUpload){
                    SoundPoolUtil.getInstance(this).play(3);
                    finish();
                }else{
                    ToastUtils.show("更新中");
                }
                break;

            case R.id.iv_scan:
                if(!isUpload){
                    SoundPoolUtil.getInstance(this).play(3);
                    // With Bluetooth off, the button only asks for it to be enabled and does not
                    // scan. The user must press again once the adapter is on.
                    if (!bleManager.isBluetoothEnable()) {
                        bleManager.enableBluetooth();
                    } else {
                        // A press during a running scan does nothing. initData runs before the
                        // dialog is shown so the dialog receives the fresh empty list. The dialog
                        // is shown before startScan so that startScan finds it showing and starts
                        // the refresh animation.
                        if(!bleManager.isBleScanning()){
                            initData();
                            showRecycleDialog();
                            startScan();
                        }
                    }
                }else{
                    ToastUtils.show("更新中");
                }
                break;

            case R.id.iv_update:
                if(!isUpload){
                    SoundPoolUtil.getInstance(this).play(3);
                    // The update needs a device connected through bleManager. The bar is reset to
                    // 0 and the status text is set before startOTA, so progress starts from an
                    // empty bar.
                    if(bleManager.getConnectedBtDevice() != null){
                        mUpdateSeekbar.setVisibility(View.VISIBLE);
                        mUpdateSeekbar.setProgress(0);
                        mUpdateTitleTV.setVisibility(View.VISIBLE);
                        mUpdateTitleTV.setText("检验文件中");
                        startOTA(R.raw.update_h);
                    }else{
                        ToastUtils.show("请先连接设备");
                    }
                }else{
                    ToastUtils.show("更新中");
                }
                break;

            case R.id.iv_update_1:
                if(!isUpload){
                    SoundPoolUtil.getInstance(this).play(3);
                    if(bleManager.getConnectedBtDevice() != null){
                        mUpdateSeekbar.setVisibility(View.VISIBLE);
                        mUpdateSeekbar.setProgress(0);
                        mUpdateTitleTV.setVisibility(View.VISIBLE);
                        mUpdateTitleTV.setText("检验文件中");
                        // Same steps as the other update button; only the raw firmware resource
                        // differs.
                        startOTA(R.raw.update_v);
                    }else{
                        ToastUtils.show("请先连接设备");
                    }
                }else{
                    ToastUtils.show("更新中");
                }
                break;
        }
    }

    //设置界面刷新
    public void refreshView() {
        mTitleTV.setText(R.string.setting);
    }

    /**
     * Registered on otaManager in initUpgrade. Apart from onConnection, every method here calls
     * the base method and logs.
     */
    BtEventCallback btEventCallback = new BtEventCallback() {
        @Override
        public void onAdapterStatus(boolean bEnabled, boolean bHasDevice) {
            super.onAdapterStatus(bEnabled, bHasDevice);
            Log.i(TAG, "BtEvent onAdapterStatus: " + bEnabled + " - " + bHasDevice);
        }

        @Override
        public void onDiscoveryStatus(boolean bIsDiscovery, boolean isScanBLEDevice) {
            super.onDiscoveryStatus(bIsDiscovery, isScanBLEDevice);
            Log.i(TAG, "BtEvent onDiscoveryStatus: " + bIsDiscovery + " - " + isScanBLEDevice);
        }

        @Override
        public void onDiscovery(BluetoothDevice device) {
            super.onDiscovery(device);
            Log.i(TAG, "BtEvent onDiscovery: " + device.toString());
        }

        @Override
        public void onDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage) {
            super.onDiscovery(device, bleScanMessage);
            Log.i(TAG, "BtEvent onDiscovery:device " + device.toString());
            Log.i(TAG, "BtEvent onDiscovery:bleScanMessage " + bleScanMessage.toString());
        }


        @Override
        public void onBondStatus(BluetoothDevice device, int bondStatus) {
            super.onBondStatus(device, bondStatus);
            Log.i(TAG, "BtEvent onBondStatus: " + device.toString() + " - " + bondStatus);

        }

        @Override
        public void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
            super.onBleDataBlockChanged(device, block, status);
            Log.i(TAG, "BtEvent onBleDataBlockChanged: " + device.toString() + " ,block= " + block + " ,status= " + status);
        }

        @Override
        public void onBtDeviceConnection(BluetoothDevice device, int status) {
            super.onBtDeviceConnection(device, status);
            Log.i(TAG, "BtEvent onBtDeviceConnection: " + device.toString() + " ,status= " + status);
        }

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            Log.i(TAG, "BtEvent onConnection: " + device.toString() + " ,status= " + status);
            // 1: connected
            if (status == 1) {
                // On a connection with status 1, the device is asked whether a mandatory update is
                // pending. The success result is not used.
                otaManager.queryMandatoryUpdate(new IActionCallback<TargetInfoResponse>() {
                    @Override
                    public void onSuccess(TargetInfoResponse message) {
                    }

                    @Override
                    public void onError(BaseError error) {
                        // An error with code 0 leads to a request for the connected device's info
                        // through DeviceStatusManager. Any other error, or a null one, is ignored.
                        if (error != null && error.getCode() == 0) {
                            DeviceStatusManager.getInstance().getDeviceInfo(otaManager.getConnectedDevice());
                        }
                    }
                });
            }
        }

        @Override
        public void onReceiveData(BluetoothDevice device, byte[] data) {
            super.onReceiveData(device, data);
            Log.i(TAG, "BtEvent onReceiveData: " + device.toString() + " ,data= " + BufChangeHex.toHex(data));
        }

        @Override
        public void onA2dpStatus(BluetoothDevice device, int status) {
            super.onA2dpStatus(device, status);
            Log.i(TAG, "BtEvent onA2dpStatus: " + device.toString() + " ,status= " + status);
        }

        @Override
        public void onHfpStatus(BluetoothDevice device, int status) {
            super.onHfpStatus(device, status);
            Log.i(TAG, "BtEvent onHfpStatus: " + device.toString() + " ,status= " + status);
        }

        @Override
        public void onError(BaseError error) {
            super.onError(error);
            Log.i(TAG, "BtEvent onError: " + error);
        }
    };

    /**
     * Registered on bleManager in onStart and removed in onStop. Scan results, connection toasts
     * and logging come through here.
     */
    BleEventCallback bleEventCallback = new BleEventCallback() {
        @Override
        public void onAdapterChange(boolean b) {
            super.onAdapterChange(b);
            Log.i(TAG, "BleEvent onAdapterChange: " + b);
        }

        @Override
        public void onDiscoveryBleChange(boolean b) {
            super.onDiscoveryBleChange(b);
            Log.i(TAG, "BleEvent onDiscoveryBleChange: " + b);
        }

        @Override
        public void onDiscoveryBle(BluetoothDevice device, BleScanInfo scanInfo) {
            super.onDiscoveryBle(device, scanInfo);
            if(device == null) return;
            // A report is kept only when the name is not null and not the literal "NULL", the
            // device is not yet listed, and the RSSI is non-zero. For example, a device reported
            // first at -60 and again at -55 keeps its first row with -60, because the second
            // report fails the contains check.
            if(device.getName() != null && !device.getName().equals("NULL")&&!mBluetoothDeviceList.contains(device)&&scanInfo.getRssi() != 0){
                mBluetoothDeviceList.add(device);
                SearchResult searchResult = new SearchResult(device, scanInfo.getRssi(), null);
                mDatasList.add(searchResult);
                if(recycleDialog != null && recycleDialog.isShowing()){
                    // The dialog gets the whole list again, and only while it is showing. Rows
                    // found while it is hidden reach it on the next show.
                    recycleDialog.setData(mDatasList);
                }
            }
            // This log runs for every non-null report, filtered or not.
            Log.i(TAG, "BleEvent onDiscoveryBle:device= " + device.getName() +" ,string= " + device.toString() + " ,bleScanMessage= " + scanInfo.toString());
        }

        @Override
        public void onBleConnection(BluetoothDevice device, int status) {
            super.onBleConnection(device, status);
            // Shown only when the link came up; a disconnect or failed attempt is not reported as one.
            if (status == BluetoothProfile.STATE_CONNECTED) {
                ToastUtils.show("连接成功");
            }
            Log.i(TAG, "BleEvent onBleConnection: " + device.toString());
        }

        @Override
        public void onBleServiceDiscovery(BluetoothDevice device, int status, List<BluetoothGattService> gattServices) {
            super.onBleServiceDiscovery(device, status, gattServices);
            Log.i(TAG, "BleEvent onBleServiceDiscovery:device= " + device.getName() +" ,string= " + device.toString() + " ,status= " + status);
        }

        @Override
        public void onBleNotificationStatus(BluetoothDevice device, UUID serviceUUid, UUID characteristicUUid, int status) {
            super.onBleNotificationStatus(device, serviceUUid, characteristicUUid, status);
            Log.i(TAG, "BleEvent onBleNotificationStatus: " + device.toString());
            Log.i(TAG, "BleEvent onBleNotificationStatus:serviceUuid= " + serviceUUid);
            Log.i(TAG, "BleEvent onBleNotificationStatus:characteristicUuid= " + characteristicUUid);
            Log.i(TAG, "BleEvent onBleNotificationStatus:status= " + status);
        }

        @Override
        public void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
            super.onBleDataBlockChanged(device, block, status);
            Log.i(TAG, "BleEvent onBleDataBlockChangeddevice:device= " + device.toString() + " ,block= " + block + " ,status= " + status);
        }

        @Override
        public void onBleDataNotification(BluetoothDevice device, UUID serviceUUid, UUID characteristicUUid, byte[] data) {
            super.onBleDataNotification(device, serviceUUid, characteristicUUid, data);
            Log.i(TAG, "BleEvent onBleDataNotification:device= " + device.toString() + " ,serviceUuid= " + serviceUUid + " ,characteristicsUuid= " + characteristicUUid);
            Log.i(TAG, "BleEvent onBleDataNotification:data= " + BufChangeHex.toHex(data));
        }

        @Override
        public void onBleWriteStatus(BluetoothDevice device, UUID serviceUUid, UUID characteristicUUid, byte[] data, int status) {
            super.onBleWriteStatus(device, serviceUUid, characteristicUUid, data, status);
            Log.i(TAG, "BleEvent onBleWriteStatus: device= " + device.toString() + " ,serviceUuid= " + serviceUUid + " ,characteristicsUuid= " + characteristicUUid + " ,status= " + status);
            Log.i(TAG, "BleEvent onBleWriteStatus:data= " + BufChangeHex.toHex(data));
        }

        @Override
        public void onConnectionUpdated(BluetoothDevice device, int interval, int latency, int timeout, int status) {
            super.onConnectionUpdated(device, interval, latency, timeout, status);
            Log.i(TAG, "BleEvent onConnectionUpdated: device= " + device.toString() + " ,interval= " + interval + " ,latency= " + latency +
                    " ,timeout= " + timeout + " ,status= " + status);
        }
    };


    /**
     * Given to otaManager by both startOTA methods. It updates the bar, the status text and
     * isUpload on the UI.
     */
    IUpgradeCallback mOTAManagerCallback = new IUpgradeCallback() {

        /**
         * 开始升级
         */
        @Override
        public void onStartOTA() {
            Log.i(TAG, "OTA onStartOTA: ");
            mUpdateSeekbar.setVisibility(View.VISIBLE);
            mUpdateTitleTV.setVisibility(View.VISIBLE);
            mUpdateSeekbar.setProgress(0);
            isUpload = true;
        }

        @Override
        public void onNeedReconnect(String addr) {
            Log.i(TAG, "OTA onNeedReconnect: " + addr);
            // The status text changes to the upload message when the manager asks to reconnect.
            // The address is only logged.
            mUpdateTitleTV.setText("上传文件中");
        }

        /**
         * 升级进度
         * @param type 进度类型
         * @param progress 进度
         */
        @Override
        public void onProgress(int type, float progress) {
            // The float is truncated by the cast, so 99.7 shows as 99.
            mUpdateSeekbar.setProgress((int) progress);
            Log.i(TAG, "OTA onProgress: " + type + " - " + progress);
            // At 100 or more the widgets are hidden and a toast is shown, but isUpload stays true
            // until onStopOTA, onCancelOTA or onError runs.
            if(progress >= 100.0f){
                ToastUtils.show("上传完成");
                mUpdateSeekbar.setVisibility(View.GONE);
                mUpdateTitleTV.setVisibility(View.GONE);
            }
        }

        /**
         * 升级停止
         */
        @Override
        public void onStopOTA() {
            Log.i(TAG, "OTA onStopOTA: ");
            mUpdateSeekbar.setVisibility(View.GONE);
            mUpdateTitleTV.setVisibility(View.GONE);
            isUpload = false;
        }

        /**
         * 升级取消
         */
        @Override
        public void onCancelOTA() {
            Log.i(TAG, "OTA onCancelOTA: ");
            mUpdateSeekbar.setVisibility(View.GONE);
            mUpdateTitleTV.setVisibility(View.GONE);
            isUpload = false;
        }

        /**
         * 升级出错
         * @param error 出错对象
         */
        @Override
        public void onError(BaseError error) {
            // The error is used without a null check.
            Log.i(TAG, "OTA onError: " + error.toString());
            mUpdateSeekbar.setVisibility(View.GONE);
            mUpdateTitleTV.setVisibility(View.GONE);
            isUpload = false;

        }
    };

    private boolean isScanning() {
        return bleManager.isBleScanning();
    }

    /**
     * The "what" code of the scan timeout message, the only message mHandler is sent.
     */
    private final static int MSG_SCANING_STATUS = 0xABCF;

    /**
     * 开始扫描
     */
    private void startScan() {
        // When Bluetooth is off, AppUtil is asked to enable it, and neither a scan nor a timeout
        // is started.
        if (BluetoothUtil.isBluetoothEnable()) {
            // Scan length and fallback timeout are both 12 * 1000 ms = 12 s, so stopScan runs
            // after the scan window even if the manager stops on its own. A second startScan
            // removes the first timeout, so that it cannot end the new scan early.
            bleManager.startLeScan(12 * 1000L);
            mHandler.removeMessages(MSG_SCANING_STATUS);
            mHandler.sendEmptyMessageDelayed(MSG_SCANING_STATUS, 12 * 1000L);
            // The animation starts only when the dialog is already visible. stopScan hides it the
            // same way.
            if(recycleDialog != null && recycleDialog.isShowing()){
                recycleDialog.showRefreshAnimation();
            }
        } else {
            AppUtil.enableBluetooth();
        }
    }

    /**
     * 停止扫描
     */
    private void stopScan() {
        // Called by the timeout message and by the dialog's onError. It stops the manager's scan
        // even if the scan has already ended.
        bleManager.stopLeScan();
        if(recycleDialog != null && recycleDialog.isShowing()){
            recycleDialog.hideRefreshAnimation();
        }
    }


    private BluetoothDevice getConnectedBtDevice() {
        return bleManager.getConnectedBtDevice();
    }

    /**
     * Connects the given device, first disconnecting another one that is connected. Nothing is
     * done when the given device is the one already connected.
     */
    private void connectBtDevice(BluetoothDevice device) {
        if(bleManager.getConnectedBtDevice() != null){
            if(bleManager.getConnectedBtDevice().equals(device)) return;
            // The old link is dropped before the new connect, so at most one device is held
            // through bleManager.
            bleManager.disconnectBleDevice(bleManager.getConnectedBtDevice());
        }
        bleManager.connectBleDevice(device);
    }

    private void disconnectBtDevice(BluetoothDevice device) {
        bleManager.disconnectBleDevice(device);
    }

    private boolean isOTA(){
        return otaManager != null && otaManager.isOTA();
    }

    private void startOTA(String firmware_file_path){
        // Selects the firmware by file path, while the int overload passes the file's bytes. Both
        // then start the run with mOTAManagerCallback.
        otaManager.getBluetoothOption().setFirmwareFilePath(firmware_file_path);
        otaManager.startOTA(mOTAManagerCallback);
    }

    private void startOTA(int id){
        // FileUtil.getFromRaw reads the whole raw resource, and its bytes are set as the firmware
        // data instead of a path.
        otaManager.getBluetoothOption().setFirmwareFileData(FileUtil.getFromRaw(getApplicationContext(), id));
        otaManager.startOTA(mOTAManagerCallback);
    }

    private void cancelOTA(){
        otaManager.cancelOTA();
    }

    /**
     * 设置Reconnect addr地址
     */
    private void reconnectDev(String remoteAddr) {
        // The address is turned into bytes, the last byte is raised by one, and the bytes are
        // turned back into an address string. For example, a last byte of 0xBC becomes 0xBD, and
        // the new address is set as the manager's reconnect target.
        byte[] reconnectAddr = BluetoothUtil.addressCovertToByteArray(remoteAddr);
        int rLastByte = CHexConver.byteToInt(reconnectAddr[reconnectAddr.length - 1]) + 1;
        reconnectAddr[reconnectAddr.length - 1] = CHexConver.intToByte(rLastByte);
        remoteAddr = BluetoothUtil.hexDataCovetToAddress(reconnectAddr);
        otaManager.setReconnectAddr(remoteAddr);
    }

    private void initUpgrade(){
        // Uses the application context, so the manager does not keep the activity itself.
        otaManager = new OTAManager(getApplicationContext());
        otaManager.init();
        // Routes the OTA manager's Bluetooth events to btEventCallback, whose onConnection starts
        // the mandatory-update query.
        otaManager.registerBluetoothCallback(btEventCallback);
    }

    private void initData() {
        // New lists replace the old ones, so an open dialog keeps showing the old rows until
        // setData or show gives it the new list.
        mDatasList = new ArrayList<>();
        mBluetoothDeviceList = new ArrayList<>();
    }

    private void showRecycleDialog() {
        // The first call builds the dialog with the current list and shows it. Later calls show it
        // again with the latest list only if it is hidden.
        if (recycleDialog == null) {
            recycleDialog = new RecycleDialog(this, new OnSelectedListener() {
                @Override
                public void onSelected(Object objectDevice) {
                    // Taps within 1000 ms of the previous one are ignored.
                    if(!AppUtils.isFastDoubleClick(1000)){
                        SoundPoolUtil.getInstance(UpdateActivity.this).play(3);
                        // A null selection means a refresh request. It starts a scan unless one is
                        // already running.
                        if(objectDevice == null){
                            if(!isScanning()){
                                startScan();
                            }
                        }else{
                            mSearchResultDevice = (SearchResult) objectDevice;
                            mBluetoothDevice = mSearchResultDevice.device;
                            // A row without a device returns early and leaves the dialog open.
                            if (mBluetoothDevice == null) return;
                            if (bleManager != null) {
                               connectBtDevice(mBluetoothDevice);
                            }
                            Log.i(TAG, "onSelected: " + mBluetoothDevice.getType());
                            // The dialog closes after the connect request, but the scan keeps
                            // running until its 12-second timeout.
                            recycleDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onError() {
                    // A dialog error stops the scan and its animation.
                    stopScan();
                }
            }, mDatasList);
            recycleDialog.show();
        } else {
            if(!recycleDialog.isShowing()){
                recycleDialog.show(mDatasList);
            }
        }
    }
}
