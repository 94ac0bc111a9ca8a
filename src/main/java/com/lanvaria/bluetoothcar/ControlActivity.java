/*
 * Runs a Bluetooth remote-control screen: it scans for devices, connects over BLE (through
 * BluetoothClient or an optional BLEManager) or over a classic RFCOMM socket, and streams control
 * packets built by Protocol1. Stick input from ManualView, tilt input from MotionView, the trim
 * views and the command buttons all write channel values and flags into the shared mProtocol1.
 * rockerRunnable then packages those values and sends them every 20 ms on the main-looper
 * mHandler. Connection events from the broadcast receiver, the status listeners and
 * onBleConnectListener all feed flags such as isConnected and messages to mCallback, which updates
 * icons, shows battery reports and schedules reconnect attempts. onCreate must run first because
 * later steps post to mHandler and touch the views, and onDestroy stops the send loop before
 * closing links and releasing the client.
 */
package com.lanvaria.bluetoothcar;

import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;
import static com.inuker.bluetooth.library.Constants.STATUS_CONNECTED;
import static com.inuker.bluetooth.library.Constants.STATUS_DISCONNECTED;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.beacon.Beacon;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleReadRssiResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.receiver.listener.BluetoothBondListener;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.jieli.jl_bt_ota.util.PreferencesHelper;
import com.lanvaria.beans.BLEDevice;
import com.lanvaria.beans.SearchResult;
import com.lanvaria.dialog.RecycleDialog;
import com.lanvaria.interfaces.MsgCallback;
import com.lanvaria.interfaces.OnBleConnectListener;
import com.lanvaria.interfaces.OnDeviceSearchListener;
import com.lanvaria.interfaces.OnSelectedListener;
import com.lanvaria.tool.BLEManager;
import com.lanvaria.utils.AppUtils;
import com.lanvaria.utils.BufChangeHex;
import com.lanvaria.utils.Protocol1;
import com.lanvaria.utils.SoundPoolUtil;
import com.lanvaria.utils.ToastUtils;
import com.lanvaria.widget.ManualView;
import com.lanvaria.widget.MicroTrimView;
import com.lanvaria.widget.MotionView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Acts as its own click listener for every control button; onClick dispatches on the view id.
 */
public class ControlActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = "ControlActivity";
    /**
     * Service, write and notify characteristic UUIDs as strings; the same values are parsed into
     * mService, mCharacter and mNotifyCharacter below, which are what the BLE calls actually pass.
     */
    public static final String SERVICE_UUID = "0000ae30-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_UUID = "0000ae03-0000-1000-8000-00805f9b34fb";
    public static final String READ_UUID = "0000ae05-0000-1000-8000-00805f9b34fb";
    /**
     * Message codes for mCallback; CONNECT_SUCCESS, CONNECT_FAILURE and DISCONNECT_SUCCESS are
     * posted by onBleConnectListener, and several other codes reach the switch but have empty
     * cases there.
     */
    private static final int CONNECT_SUCCESS = 0x01; //连接成功
    private static final int CONNECT_FAILURE = 0x02; //连接失败
    private static final int DISCONNECT_SUCCESS = 0x03; //断开连接成功
    private static final int SEND_SUCCESS = 0x04; //发送成功
    private static final int SEND_FAILURE = 0x05; //发送失败
    private static final int RECEIVE_SUCCESS = 0x06;//接收成功
    private static final int RECEIVE_FAILURE = 0x07; //接收失败
    private static final int START_DISCOVERY = 0x08;
    private static final int STOP_DISCOVERY = 0x09;
    private static final int DISCOVERY_DEVICE = 0x0A;
    private static final int DISCOVERY_OUT_TIME = 0x0B;
    private static final int SELECT_DEVICE = 0x0C;
    private static final int BT_OPENED = 0x0D;
    private static final int BT_CLOSED = 0x0E;

    /**
     * Internal codes kept outside the 0x01–0x0E range above so the one handler can tell them
     * apart: MSG_RECONNECT drives the retry loop, MSG_UPDATE_BAT carries a battery value in arg1,
     * MSG_SCANING_STATUS clears isScaning.
     */
    private static final int MSG_RECONNECT = 0xABCD;
    private static final int MSG_UPDATE_BAT = 0xABCE;
    private static final int MSG_SCANING_STATUS = 0xABCF;
    private static final int MSG_RECONNECT_D = 0xABDA;
    private MainApplication mApplication;
    private Handler mHandler;
    /**
     * State flags shared by callbacks, runnables and click handling; most run on the main looper,
     * but ClientThread writes isConnected from its own thread.
     */
    private boolean isRegisterReceiver, isMotionMode, isSpeedMode, initMotion, isManual, isConnected, isRight, isReconnect, isScaning;
    private MotionView mMotionView;
    private BluetoothAdapter mBluetoothAdapter = null;
    private ImageView mBackIV, mBluetoothIV, mRockerIV, mMotionIV, mBatIv, mRollIv, mCalibration, mConRising, mConLanding;
    private TextView mSpeedTv, mBatTv, con_upload_tv, mDeviceName, mDroneStop;
    private ManualView mManualView;
    private View mViewControl;
    /**
     * RFCOMM socket for classic mode, set by ClientThread and closed in onDestroy, when another
     * device is chosen or when ClientThread replaces it; writeClassic and readClassic return early
     * while it is null.
     */
    private BluetoothSocket BTSocket = null;
    private OutputStream outStream = null;
    private InputStream inStream = null;
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord when ClientThread opens a classic
     * connection.
     */
    private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private RecycleDialog recycleDialog;
    private BluetoothDevice mBluetoothDevice;
    private UUID mService = UUID.fromString(SERVICE_UUID);
    private UUID mCharacter = UUID.fromString(WRITE_UUID);
    private UUID mNotifyCharacter = UUID.fromString(READ_UUID);
    /**
     * Descriptor UUID used by readDescriptor and writeDescriptor; it holds the same value as
     * mNotifyCharacter.
     */
    private UUID mDescriptorUUID = UUID.fromString(READ_UUID);
    /**
     * Scan results shown in the device dialog: cleared when a search starts, appended per found
     * device and sorted by signal strength when the search stops.
     */
    private List<SearchResult> mDatasList = new ArrayList<>();
    /**
     * Devices and their status listeners for multi-device mode (isConnectedAlone false). The two
     * lists are index-aligned: every add and remove touches both at the same index, so listener i
     * always belongs to device i.
     */
    private List<BluetoothDevice> mBluetoothDeviceList = new ArrayList<>();
    private List<BleConnectStatusListener> mBleConnectStatusListenerList = new ArrayList<>();
    private SearchResult mSearchResultDevice;
    /**
     * Chooses the transport for teardown and reconnect; showRecycleDialog sets it from the
     * selected device's type, true for DEVICE_TYPE_LE and false otherwise.
     */
    private boolean isBluetoothLe = true;
    private RelativeLayout ll_trim;
    private MicroTrimView trim1, trim2, trim3, trim4;

    /**
     * In right-hand mode this trim view drives Protocol1 trim 1 and saves under key trim2;
     * otherwise it drives trim 4 and saves under trim1. Saving happens only while isAutoSaveParam
     * is on.
     */
    private MicroTrimView.ICallBack trim1CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int code) {
            if (mApplication.isRightMode()) {
                if (mApplication.isAutoSaveParam)
                    PreferencesHelper.putIntValue(mApplication, "trim2", code);
                mProtocol1.setTrim1(code);
            } else {
                if (mApplication.isAutoSaveParam)
                    PreferencesHelper.putIntValue(mApplication, "trim1", code);
                mProtocol1.setTrim4(code);
            }
        }
    };

    /**
     * Mirror of trim1CB: right-hand mode saves under trim1 and drives trim 4, otherwise it saves
     * under trim2 and drives trim 1, so the two views swap roles with the mode.
     */
    private MicroTrimView.ICallBack trim2CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int code) {
            if (mApplication.isRightMode()) {
                if (mApplication.isAutoSaveParam)
                    PreferencesHelper.putIntValue(mApplication, "trim1", code);
                mProtocol1.setTrim4(code);
            } else {
                if (mApplication.isAutoSaveParam)
                    PreferencesHelper.putIntValue(mApplication, "trim2", code);
                mProtocol1.setTrim1(code);
            }
        }
    };

    /**
     * Saves under trim4 and sets Protocol1 trim 2 whatever the hand mode is.
     */
    private MicroTrimView.ICallBack trim3CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int code) {
            if (mApplication.isAutoSaveParam)
                PreferencesHelper.putIntValue(mApplication, "trim4", code);
            mProtocol1.setTrim2(code);
        }
    };

    private MicroTrimView.ICallBack trim4CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int code) {
            if (mApplication.isAutoSaveParam)
                PreferencesHelper.putIntValue(mApplication, "trim4", code);
            mProtocol1.setTrim2(code);
        }
    };

    // 注册用以接收到已搜索到的蓝牙设备的receiver
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Handles the system Bluetooth broadcasts registered in onCreate. Link-level events update
        // isConnected, the icon and the device name; a bond that completes in classic mode starts
        // ClientThread to open the RFCOMM socket.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 获得已经搜索到的蓝牙设备
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // For unbonded found devices the name and address are read into locals only; no list
            // is updated from this branch.
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    String name = device.getName();
                    String mac = device.getAddress();
                }
            }
            // 与某一个远程设备建立连接 的广播
            else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) && device.equals(mBluetoothDevice)) {
                // Posting rockerRunnable starts the 20 ms send loop; a duplicate post does not
                // double it, because the runnable removes its own pending copies before
                // rescheduling.
                isConnected = true;
                mHandler.post(rockerRunnable);
                showMag(R.string.msg_connect_success);
                mBluetoothIV.setImageResource(R.mipmap.bluetooth_press);
                mDeviceName.setText(device.getName());
            }
            // 与某一个远程设备断开连接 的广播
            else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) && device.equals(mBluetoothDevice)) {
                // Resetting reconnectTime gives the retry loop in mCallback a fresh budget; the
                // first MSG_RECONNECT arrives 1 s later.
                isConnected = false;
                reconnectTime = 0;
                mHandler.sendEmptyMessageDelayed(MSG_RECONNECT, 1000);
                showMag(R.string.msg_disconnect);
                mBluetoothIV.setImageResource(R.mipmap.bluetooth);
                mDeviceName.setText("");
            }
            // 表示蓝牙连接状态的变化
            else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
            }
            // 表示蓝牙扫描开始
            else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
            }
            // 扫描结束
            else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            }
            // 表示本地蓝牙开启状态的变化 BluetoothAdapter.STATE_OFF等
            else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                    /*   正在配对 */
                    showMag(R.string.msg_bond_start);
                } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    /*  配对结束  */
                    showMag(R.string.msg_bond_success);
                    // For LE devices bonding completion does nothing here; the GATT link is opened
                    // by connectDevice or BLEManager instead.
                    if (isBluetoothLe) {

                    } else
                        new ClientThread(device).start();
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {/*取消配对*/
                }
            }
        }
    };

    /**
     * Registered with mClient in initBluetooth and unregistered in onDestroy; neither this
     * listener nor the bond listener below takes any action.
     */
    private BluetoothStateListener mBluetoothStateListener = new BluetoothStateListener() {
        @Override
        public void onBluetoothStateChanged(boolean openOrClosed) {
        }
    };

    private BluetoothBondListener mBluetoothBondListener = new BluetoothBondListener() {
        @Override
        public void onBondStateChanged(String mac, int bondState) {
        }
    };

    /**
     * Status listener for single-device mode. On connect it subscribes to notifications and on
     * disconnect it unsubscribes, but only when bleManager is null, because the BLEManager path
     * receives data through onBleConnectListener instead.
     */
    private BleConnectStatusListener mBleConnectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            if (status == STATUS_CONNECTED) {
                isConnected = true;
                mBluetoothIV.setImageResource(R.mipmap.bluetooth_press);
                if (isBluetoothLe) {
                    if (bleManager == null)
                        setNotify();
                }
                showMag(R.string.msg_connect_success);
            } else if (status == STATUS_DISCONNECTED) {
                isConnected = false;
                mBluetoothIV.setImageResource(R.mipmap.bluetooth);
                if (isBluetoothLe) {
                    if (bleManager == null)
                        setUnnotify();
                }
            }
        }
    };

    /**
     * Single shared packet builder: UI callbacks write channel values, trims and flags into it,
     * and rockerRunnable reads packageOf8() from it every 20 ms.
     */
    private Protocol1 mProtocol1 = new Protocol1();
    /**
     * Alternative BLE stack; when it is non-null, connect, disconnect and reconnect go through it,
     * and its events arrive through onBleConnectListener rather than the mClient listeners.
     */
    private BLEManager bleManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_control);
        // The handler is created before anything else because showMag, initBluetooth and the send
        // loop all post to it; mCallback handles its messages on the main looper.
        mHandler = new Handler(getMainLooper(), mCallback);
        mApplication = MainApplication.getInstance();
        initView();
        // isRegisterReceiver prevents a second registerReceiver call for the same receiver;
        // onDestroy clears it after unregistering.
        if (!isRegisterReceiver) {
            IntentFilter mFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);  //表示蓝牙扫描开始
            mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);//扫描结束
            mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);  //表示本地蓝牙开启状态的变化 BluetoothAdapter.STATE_OFF等
            mFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);  //表示蓝牙连接状态的变化

            mFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED); //配对状态的变化
            mFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);  //与某一个远程设备建立连接 的广播
            mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED); // 与某一个远程设备断开连接 的广播
            this.registerReceiver(mReceiver, mFilter);
        }
        isRegisterReceiver = true;
        // Without a Bluetooth adapter the screen cannot work, so the activity finishes.
        mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (mBluetoothAdapter == null) {
            this.finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initBluetooth runs on every resume, so the client exists and the user is asked to enable
        // Bluetooth if it is off; the send loop then starts after 500 ms.
        initBluetooth();
        mHandler.postDelayed(rockerRunnable, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Teardown order matters: the tilt sensor and send loop stop first so no packet is written
        // while links close. Discovery then stops and links close by transport and mode, the
        // receiver is unregistered and the client released. Last, every pending handler message is
        // dropped so no retry runs after destroy.
        mMotionView.finishSensor();
        mHandler.removeCallbacks(rockerRunnable);
        stopScan();
        if (isBluetoothLe) {
            if (mBluetoothDevice != null) {
                if (bleManager != null) {
                    bleManager.disConnectDevice();
                } else if (mApplication.isConnectedAlone) {
                    disconnectDevice(mBluetoothDevice, mBleConnectStatusListener);
                } else {
                    disconnectDevices();
                }
            }
        } else {
            try {
                if (BTSocket != null) {
                    BTSocket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            isRegisterReceiver = false;
        }
        if (mClient != null) {
            mClient.stopSearch();
            mClient.unregisterBluetoothBondListener(mBluetoothBondListener);
            mClient.unregisterBluetoothStateListener(mBluetoothStateListener);
            mClient = null;
        }
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds views, wires the click and trim listeners, sets up both control views and restores
     * trims, then sets visibility and Protocol1 options for the single- or multi-channel layout.
     */
    private void initView() {
        mBackIV = findViewById(R.id.con_backcar_bluetooth);
        mBluetoothIV = findViewById(R.id.con_bluetoothcar);
        mRockerIV = findViewById(R.id.con_rockercon_bluetooth);
        mViewControl = findViewById(R.id.view_control);
        mManualView = findViewById(R.id.manualView);
        mMotionView = findViewById(R.id.motionView);
        mDeviceName = findViewById(R.id.device_name);
        mMotionIV = findViewById(R.id.con_motion);
        mSpeedTv = findViewById(R.id.con_speed_tv);
        mBatIv = findViewById(R.id.con_bat_iv);
        mBatTv = findViewById(R.id.con_bat_tv);
        con_upload_tv = findViewById(R.id.con_upload_tv);
        mDroneStop = findViewById(R.id.drone_stop);
        mRollIv = findViewById(R.id.con_roll_iv);
        mCalibration = findViewById(R.id.con_calibration);
        mConRising = findViewById(R.id.con_rising);
        mConLanding = findViewById(R.id.con_landing);

        ll_trim = findViewById(R.id.con_ll_trim);
        trim1 = findViewById(R.id.trim_1);
        trim2 = findViewById(R.id.trim_2);
        trim3 = findViewById(R.id.trim_3);
        trim4 = findViewById(R.id.trim_4);

        mBackIV.setOnClickListener(this);
        mBluetoothIV.setOnClickListener(this);
        mRockerIV.setOnClickListener(this);
        mMotionIV.setOnClickListener(this);
        mSpeedTv.setOnClickListener(this);
        mRollIv.setOnClickListener(this);
        mCalibration.setOnClickListener(this);
        mConRising.setOnClickListener(this);
        mConLanding.setOnClickListener(this);
        con_upload_tv.setOnClickListener(this);
        mDroneStop.setOnClickListener(this);

        manualViewInit();
        motionViewInit();

        trim1.onClickEvent(trim1CB);
        trim2.onClickEvent(trim2CB);
        trim3.onClickEvent(trim3CB);
        trim4.onClickEvent(trim4CB);

        // Restores saved trim positions, or centers all four at 128 when auto-save is off.
        restoreTrims();

        // Single-channel mode hides the flight buttons and speed selector, sets setSendNoPer from
        // isFuncMode and setSendNoPer1 to true. Multi-channel mode shows them, clears both send
        // options and starts at speed level 5, which matches the 30% label in the speed cycle of
        // onClick.
        if (mApplication.isSingleChannel) {
            mRollIv.setVisibility(View.INVISIBLE);
            mCalibration.setVisibility(View.GONE);
            mConRising.setVisibility(View.GONE);
            mConLanding.setVisibility(View.GONE);
            mSpeedTv.setVisibility(View.GONE);
            mDroneStop.setVisibility(View.GONE);
            mProtocol1.setSendNoPer(mApplication.isFuncMode());
            mProtocol1.setSendNoPer1(true);
        } else {
            mRollIv.setVisibility(View.VISIBLE);
            mCalibration.setVisibility(View.VISIBLE);
            mConRising.setVisibility(View.VISIBLE);
            mConLanding.setVisibility(View.VISIBLE);
            mSpeedTv.setVisibility(View.VISIBLE);
            mDroneStop.setVisibility(View.VISIBLE);

            ll_trim.setVisibility(View.VISIBLE);
            trim1.setVisibility(View.VISIBLE);
            trim2.setVisibility(View.VISIBLE);
            trim3.setVisibility(View.VISIBLE);

            mSpeedTv.setText("30%");
            mProtocol1.setSpeedLocal(5);
            mProtocol1.setSendNoPer(false);
            mProtocol1.setSendNoPer1(false);
        }
    }

    BluetoothClient mClient;

    /**
     * Creates the BluetoothClient once and registers its state and bond listeners; later calls
     * reuse it. If Bluetooth is off it asks the system to enable it with request code 1, and
     * onActivityResult only calls super. Without BLE hardware the activity shows a message and
     * finishes.
     */
    private void initBluetooth() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (mClient == null) {
                mClient = new BluetoothClient(getApplicationContext());
                mClient.registerBluetoothStateListener(mBluetoothStateListener);
                mClient.registerBluetoothBondListener(mBluetoothBondListener);
            }
            if (!mClient.isBluetoothOpened()) {

                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);

            }
        } else {
            showMag(R.string.msg_not_support);
            this.finish();
        }
    }


    @Override
    public void onClick(View v) {
        // Every tap plays sound 3 before the switch runs.
        SoundPoolUtil.getInstance(this).play(3);
        switch (v.getId()) {
            case R.id.con_backcar_bluetooth:
                finish();
                break;
            // A scan starts only when Bluetooth is on and neither classic discovery nor a library
            // search is running; the dialog opens either way and shows the current list.
            case R.id.con_bluetoothcar:
                if (mClient != null) {
                    refreshCache();
                }
                if (mClient.isBluetoothOpened()) {
                    if (!mBluetoothAdapter.isDiscovering() && !isScaning)
                        startScan();
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                }
                showRecycleDialog();
                break;
            // This button and con_upload_tv both open UpdateActivity with the selected device in
            // extra devaddr; before a device is selected they do nothing.
            case R.id.con_rockercon_bluetooth:
                if (mBluetoothDevice != null) {
                    Intent intent = new Intent(this, UpdateActivity.class);
                    intent.putExtra("devaddr", mBluetoothDevice);
                    startActivity(intent);
                }
                break;
            case R.id.con_motion:
                // The assignment toggles isMotionMode and tests the new value. Leaving motion mode
                // recenters both rudders at 128,128 and resets ManualView, so no tilt-derived
                // position stays on screen.
                if (isMotionMode = !isMotionMode) {
                    mMotionIV.setImageResource(R.mipmap.btn_zhongli_pre);
                } else {
                    mMotionIV.setImageResource(R.mipmap.btn_zhongli);
                    mManualView.setLeftRudderPoint(new Point(128, 128));
                    mManualView.setRightRudderPoint(new Point(128, 128));
                    mManualView.resetValue();
                }
                mManualView.setMotionPre(isMotionMode);
                mMotionView.setGrayFlagr(isMotionMode);
                break;
            case R.id.con_speed_tv:
                // Cycles the speed level 5 → 7 → 9 → 5 with labels 30%, 60% and 100%. Example:
                // getSpeed() of 7 fails the first test and passes the second, so the level becomes
                // 9 and the label shows 100%.
                if (mProtocol1.getSpeed() <= 5) {
                    mSpeedTv.setText("60%");
                    mProtocol1.setSpeedLocal(7);
                } else if (mProtocol1.getSpeed() <= 7 && mProtocol1.getSpeed() > 5) {
                    mSpeedTv.setText("100%");
                    mProtocol1.setSpeedLocal(9);
                } else if (mProtocol1.getSpeed() == 9) {
                    mSpeedTv.setText("30%");
                    mProtocol1.setSpeedLocal(5);
                }
                break;
            case R.id.con_upload_tv:
                if (mBluetoothDevice != null) {
                    Intent intent = new Intent(this, UpdateActivity.class);
                    intent.putExtra("devaddr", mBluetoothDevice);
                    startActivity(intent);
                }
                break;
            // Arms or disarms a roll. Arming schedules holdRunnable after 4 s, so an unused roll
            // disarms itself; rockerRunnable fires the roll earlier if a stick moves far enough.
            // Disarming runs holdRunnable at once to clear the flags.
            case R.id.con_roll_iv:
                if (isRoll) {
                    isRoll = false;
                    mRollIv.setImageResource(R.mipmap.btn_roll);
                    mHandler.post(holdRunnable);
                } else {
                    isRoll = true;
                    mRollIv.setImageResource(R.mipmap.btn_roll_pre);
                    mHandler.removeCallbacks(holdRunnable);
                    mHandler.postDelayed(holdRunnable, 4000);
                }
                break;
            // Calibration, one-key fly, one-key down and stop each set state in Protocol1 and
            // schedule holdRunnable 1 s later to clear the flags; with the 20 ms send loop that
            // leaves about 50 sends in between.
            case R.id.con_calibration:
                mProtocol1.calibration();
                mHandler.postDelayed(holdRunnable, 1000);
                break;
            case R.id.con_rising:
                mProtocol1.setOneKeyFly();
                mHandler.postDelayed(holdRunnable, 1000);
                break;
            case R.id.con_landing:
                mProtocol1.setOneKeyDown();
                mHandler.postDelayed(holdRunnable, 1000);
                break;
            case R.id.drone_stop:
                mProtocol1.stop();
                mHandler.postDelayed(holdRunnable, 1000);
                break;
        }
    }

    private boolean isRoll;


    /**
     * Deflection threshold for firing an armed roll in rockerRunnable; it is compared with
     * AppUtils.getSubtract of a raw channel and the center value 128.
     */
    public int channel = 20;


    /**
     * Sets up ManualView for stick input and maps its bundle channels to Protocol1: Channel1 and
     * Channel2 pass straight through, Channel4 goes to channel 3, and Channel3 goes to channel 4
     * through a dead zone.
     */
    public void manualViewInit() {
        isManual = true;
        mMotionView.setVisibility(View.GONE);
        mManualView.setRightRudderPoint(new Point(128, 128));
        mManualView.setRight(mApplication.isRightMode());
        mManualView.setSpeed(2);
        mManualView.setSingleChannalMode(mApplication.isSingleChannel);
        mManualView.setMsgCallback(new MsgCallback() {
            @Override
            public void onCallback(Message message) {
                switch (message.what) {
                    // Only MANUAL_VALUE carries stick data here, and values are applied only while
                    // ManualView is visible.
                    case ManualView.MANUAL_VALUE:
                        Bundle bundle = message.getData();
                        if (mManualView.getVisibility() == View.VISIBLE) {
                            mProtocol1.setChannel1(bundle.getInt("Channel1"));
                            mProtocol1.setChannel2(bundle.getInt("Channel2"));
                            mProtocol1.setChannel3(bundle.getInt("Channel4"));
                            // Values within 20 of center send 128; outside that band the output is
                            // pulled 20 toward center, so it rises smoothly from 128 at the band
                            // edge. Example: 160 gives 140, 100 gives 120, 140 gives 128.
                            int current = bundle.getInt("Channel3");
                            // 中位附近 ±20 的死区
                            if (current > 128 + 20) {
                                mProtocol1.setChannel4(current - 20);
                            } else if (current < 128 - 20) {
                                mProtocol1.setChannel4(current + 20);
                            } else {
                                mProtocol1.setChannel4(128);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onReset(Message message) {
                // A reset recenters all four channels at 128.
                mProtocol1.setChannel1(128);
                mProtocol1.setChannel2(128);
                mProtocol1.setChannel3(128);
                mProtocol1.setChannel4(128);
            }
        });
    }

    /**
     * initMotion makes this run once, so the sensor is started a single time; onDestroy stops it
     * with finishSensor.
     */
    public void motionViewInit() {
        if (!initMotion) {
            initMotion = true;
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mMotionView.startSensor();
            mMotionView.setMsgCallback(new MsgCallback() {

                @Override
                public void onCallback(Message message) {
                    // Tilt updates act only in motion mode. Channel2 is inverted: a bundle value
                    // of 200 becomes 255 - 200 = 55, and the rudder y is drawn back as 255 - 55 =
                    // 200.
                    if (MotionView.MOTION_VALUE == message.what) {
                        Bundle bundle = message.getData();
                        int channel1 = (bundle.getInt("Channel1") & 0xff);
                        int channel2 = (255 - bundle.getInt("Channel2")) & 0xff;
                        int degreeCurrent = bundle.getInt("degreeCurrent");
                        boolean step = bundle.getBoolean("step");
                        // Single-channel mode sends tilt as channels 1 and 3 and shows them on two
                        // one-axis rudders, swapped left and right by isRight(). Multi-channel
                        // mode sends channel 2 plus channel 4 or 1 and shows both axes on one
                        // rudder.
                        if (mApplication.isSingleChannel) {
                            if (isMotionMode) {
                                if (mManualView.isRight()) {
                                    mProtocol1.setChannel1(channel1);
                                    mProtocol1.setChannel3(channel2);
                                    mManualView.setLeftRudderPoint(new Point(channel1, 128));
                                    mManualView.setRightRudderPoint(new Point(128, 255 - channel2));
                                } else {
                                    mProtocol1.setChannel1(channel1);
                                    mProtocol1.setChannel3(channel2);
                                    mManualView.setLeftRudderPoint(new Point(128, 255 - channel2));
                                    mManualView.setRightRudderPoint(new Point(channel1, 128));
                                }
                            }
                        } else {
                            if (isMotionMode) {
                                mProtocol1.setChannel2(channel2);
                                if (mManualView.isRight()) {
                                    mProtocol1.setChannel4(channel1);
                                    mManualView.setLeftRudderPoint(new Point(channel1, 255 - channel2));
                                } else {
                                    mProtocol1.setChannel1(channel1);
                                    mManualView.setRightRudderPoint(new Point(channel1, 255 - channel2));
                                }
                            }
                        }
                    }
                }

                @Override
                public void onReset(Message message) {
                    mProtocol1.setChannel1(128);
                    mProtocol1.setChannel2(128);
                    mProtocol1.setChannel3(128);
                    mProtocol1.setChannel4(128);
                }
            });
        }
    }

    /**
     * Reads trim positions from PreferencesHelper's shared preferences, with 128 as the default
     * when a key is missing.
     */
    private void restoreTrims() {
        SharedPreferences preferences = PreferencesHelper.getSharedPreferences(MainApplication.getInstance());
        if (mApplication.isAutoSaveParam) {
            // In right-hand mode trim1CB saves under trim2 and trim2CB under trim1.
            trim1.setPosition(preferences.getInt(mApplication.isRightMode() ? "trim2" : "trim1", 128));
            trim2.setPosition(preferences.getInt(mApplication.isRightMode() ? "trim1" : "trim2", 128));
            trim3.setPosition(preferences.getInt("trim4", 128));
            trim4.setPosition(preferences.getInt("trim4", 128));
        } else {
            trim1.setPosition(128);
            trim2.setPosition(128);
            trim3.setPosition(128);
            trim4.setPosition(128);
        }
    }


    SearchRequest mSearchRequest;

    /**
     * Runs a BluetoothClient LE search made of chained 2000 ms passes and feeds the results into
     * mDatasList and the open dialog. Does nothing while mClient is null.
     */
    private void startScan() {
        if (mClient != null) {
            showMag(R.string.msg_scan_start);
            mSearchRequest = new SearchRequest.Builder()
                    .searchBluetoothLeDevice(2000, 4).searchBluetoothLeDevice(2000)
                    .build();
            mClient.search(mSearchRequest, new SearchResponse() {
                @Override
                public void onSearchStarted() {
                    mDatasList.clear();
                    isScaning = true;
                    // isScaning is normally cleared by onSearchStopped or onSearchCanceled; this
                    // message also clears it after 20 s, so a missing stop callback cannot block
                    // new scans for good.
                    mHandler.sendEmptyMessageDelayed(MSG_SCANING_STATUS, 20000);
                    if (recycleDialog != null && recycleDialog.isShowing()) {
                        recycleDialog.showRefreshAnimation();
                    }
                }

                @Override
                public void onDeviceFounded(com.inuker.bluetooth.library.search.SearchResult result) {
                    BluetoothLog.v(String.format("beacon for %s\n%s", result.getAddress(), new Beacon(result.scanRecord).toString()));
                    // Skips devices named NULL, entries already listed and results with rssi 0,
                    // then wraps the device in the app's SearchResult bean with its rssi and scan
                    // record.
                    if (!result.getName().equals("NULL")
                            && !mDatasList.contains(new SearchResult(result.device)) && result.rssi != 0) {
                        SearchResult searchResult = new SearchResult(result.device);
                        searchResult.rssi = result.rssi;
                        searchResult.scanRecord = result.scanRecord;
                        mDatasList.add(searchResult);
                        if (recycleDialog != null && recycleDialog.isShowing()) {
                            recycleDialog.setData(mDatasList);
                        }
                    }
                }

                @Override
                public void onSearchStopped() {
                    // Sorts the strongest signal first: o2 - o1 is positive when o2 is stronger,
                    // so -40 dBm comes before -70 dBm.
                    Collections.sort(mDatasList, new Comparator<SearchResult>() {
                        @Override
                        public int compare(SearchResult o1, SearchResult o2) {
                            return o2.rssi - o1.rssi;
                        }
                    });
                    if (recycleDialog != null && recycleDialog.isShowing()) {
                        recycleDialog.show(mDatasList);
                    }
                    isScaning = false;
                    if (recycleDialog != null && recycleDialog.isShowing()) {
                        recycleDialog.hideRefreshAnimation();
                    }
                }

                @Override
                public void onSearchCanceled() {
                    isScaning = false;
                    if (recycleDialog != null && recycleDialog.isShowing()) {
                        recycleDialog.hideRefreshAnimation();
                    }
                }
            });
        }
    }

    /**
     * Registers the status listener before connecting so the connect transition reaches it; that
     * listener, not this response, updates isConnected and notifications. Allows 3 connect retries
     * with a 10 s timeout and 3 service-discovery retries at 5 s. A null profile ends the
     * response; on success the send loop starts 1 s later.
     */
    private void connectDevice(BluetoothDevice bluetoothDevice, BleConnectStatusListener bleConnectStatusListener) {
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(10000)
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(5000)
                .build();
        showMag(R.string.msg_connecting);
        mClient.registerConnectStatusListener(bluetoothDevice.getAddress(), bleConnectStatusListener);
        mClient.connect(bluetoothDevice.getAddress(), options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                if (data == null) {
                    return;
                }
                if (code == REQUEST_SUCCESS) {
                    mHandler.postDelayed(rockerRunnable, 1000);
                }
            }
        });
    }

    /**
     * Multi-device connect. A new device gets its own status listener appended to the parallel
     * lists; on disconnect that listener finds its entry by MAC and removes the device and
     * listener at the same index. A device already listed is disconnected and reconnected with its
     * existing listener.
     */
    private void connectDevices(BluetoothDevice bluetoothDevice) {
        BleConnectOptions options = new BleConnectOptions.Builder()
                .build();
        showMag(R.string.msg_connecting);
        if (!mBluetoothDeviceList.contains(bluetoothDevice)) {
            BleConnectStatusListener connectStatusListener = new BleConnectStatusListener() {
                @Override
                public void onConnectStatusChanged(String mac, int status) {
                    if (status == STATUS_CONNECTED) {
                        isConnected = true;
                        mBluetoothIV.setImageResource(R.mipmap.bluetooth_press);
                        setNotify();
                        showMag(R.string.msg_connect_success);
                    } else if (status == STATUS_DISCONNECTED) {
                        isConnected = false;
                        mBluetoothIV.setImageResource(R.mipmap.bluetooth);
                        // Scans the whole list, so the last matching MAC wins; index stays -1 when
                        // nothing matches and then nothing is removed.
                        int index = -1;
                        for (int i = 0; i < mBluetoothDeviceList.size(); i++) {
                            BluetoothDevice o = mBluetoothDeviceList.get(i);
                            if (o != null && o.getAddress().equals(mac)) {
                                index = i;
                            }
                        }
                        if (index >= 0) {
                            mBluetoothDeviceList.remove(index);
                            mBleConnectStatusListenerList.remove(index);
                        }
                        setUnnotify();
                    }
                }
            };
            mBluetoothDeviceList.add(bluetoothDevice);
            mBleConnectStatusListenerList.add(connectStatusListener);
            connectDevice(bluetoothDevice, connectStatusListener);
        } else {
            // indexOf relies on BluetoothDevice equality; the listener at that index is the one
            // registered for this device.
            BleConnectStatusListener o = mBleConnectStatusListenerList.get(mBluetoothDeviceList.indexOf(bluetoothDevice));
            disconnectDevice(bluetoothDevice, o);
            connectDevice(bluetoothDevice, o);
        }
    }

    /**
     * Reconnects every tracked device with its own listener; null entries are skipped.
     */
    private void reconnectDevices() {
        BleConnectOptions options = new BleConnectOptions.Builder()
                .build();
        for (int i = 0; i < mBluetoothDeviceList.size(); i++) {
            BluetoothDevice bluetoothDevice = mBluetoothDeviceList.get(i);
            BleConnectStatusListener bleConnectStatusListener = mBleConnectStatusListenerList.get(i);
            if (bluetoothDevice != null && bleConnectStatusListener != null) {
                connectDevice(bluetoothDevice, bleConnectStatusListener);
            }
        }
    }

    /**
     * Disconnects and unregisters each device, then clears both lists together so they stay
     * aligned.
     */
    private void disconnectDevices() {
        for (int i = 0; i < mBluetoothDeviceList.size(); i++) {
            BluetoothDevice bluetoothDevice = mBluetoothDeviceList.get(i);
            BleConnectStatusListener bleConnectStatusListener = mBleConnectStatusListenerList.get(i);
            if (bluetoothDevice != null && bleConnectStatusListener != null) {
                disconnectDevice(bluetoothDevice, bleConnectStatusListener);
            }
        }
        mBluetoothDeviceList.clear();
        mBleConnectStatusListenerList.clear();
    }

    /**
     * Disconnects by MAC and unregisters the listener, so later status changes for this address no
     * longer reach it.
     */
    private void disconnectDevice(BluetoothDevice bluetoothDevice, BleConnectStatusListener bleConnectStatusListener) {
        mClient.disconnect(bluetoothDevice.getAddress());
        mClient.unregisterConnectStatusListener(bluetoothDevice.getAddress(), bleConnectStatusListener);
        int connectStatus = mClient.getConnectStatus(bluetoothDevice.getAddress());
    }

    private void readLe() {
        if (mBluetoothDevice != null) {
            mClient.read(mBluetoothDevice.getAddress(), mService, mNotifyCharacter, new BleReadResponse() {
                @Override
                public void onResponse(int code, byte[] data) {
                }
            });
        }
    }

    /**
     * Sends one packet to mBluetoothDevice on the write characteristic, only while isConnected.
     * Pending requests of type 0 for the address are cleared first so each 20 ms packet does not
     * wait behind older ones; the write result is ignored.
     */
    private void writeLe(byte[] bytes) {
        if (isConnected) {
            if (mBluetoothDevice != null && mClient != null) {
                mClient.clearRequest(mBluetoothDevice.getAddress(), 0);
                mClient.write(mBluetoothDevice.getAddress(), mService, mCharacter, bytes, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                    }
                });
            }
        }
    }

    /**
     * Multi-device form of writeLe: the same packet goes to every tracked device without an
     * isConnected check, after clearing type 0 requests for each address.
     */
    private void writeLes(byte[] bytes) {
        if (mBluetoothDeviceList != null && mClient != null && mBluetoothDeviceList.size() > 0) {
            for (BluetoothDevice bluetoothDevice : mBluetoothDeviceList) {
                if (bluetoothDevice != null) {
                    mClient.clearRequest(bluetoothDevice.getAddress(), 0);
                    mClient.write(bluetoothDevice.getAddress(), mService, mCharacter, bytes, code -> {

                    });
                }
            }
        }
    }

    /**
     * Write-without-response form; it clears requests of type 2 before writing.
     */
    private void writeNoRsp(byte[] bytes) {
        if (mBluetoothDevice != null) {
            mClient.clearRequest(mBluetoothDevice.getAddress(), 2);
            mClient.writeNoRsp(mBluetoothDevice.getAddress(), mService, mCharacter, bytes, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                }
            });
        }
    }

    private void readDescriptor() {
        if (mBluetoothDevice != null) {
            mClient.readDescriptor(mBluetoothDevice.getAddress(), mService, mCharacter, mDescriptorUUID, new BleReadResponse() {
                @Override
                public void onResponse(int code, byte[] data) {
                }
            });
        }
    }

    private void writeDescriptor(byte[] bytes) {
        if (mBluetoothDevice != null) {
            mClient.writeDescriptor(mBluetoothDevice.getAddress(), mService, mCharacter, mDescriptorUUID, bytes, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                }
            });
        }
    }

    boolean notifyStatus;

    /**
     * notifyStatus makes repeated calls subscribe only once, and setUnnotify resets it.
     * Notifications whose first byte is 0x66 carry a battery value in the second byte, read
     * unsigned and sent to mCallback as MSG_UPDATE_BAT so the views are updated on the main
     * looper.
     */
    private void setNotify() {
        if (notifyStatus) return;
        notifyStatus = true;
        if (mBluetoothDevice != null) {
            if (mClient != null) {
                mClient.notify(mBluetoothDevice.getAddress(), mService, mNotifyCharacter, new BleNotifyResponse() {
                    @Override
                    public void onNotify(UUID service, UUID character, byte[] value) {
                        Log.i(TAG, "onNotify: " + "收到通知= " + BufChangeHex.toHex(value));
                        if ((value[0] & 0xff) == 0x66) {
                            Message msg = new Message();
                            msg.what = MSG_UPDATE_BAT;
                            msg.arg1 = (value[1] & 0xff);
                            mHandler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onResponse(int code) {
                    }
                });
            }
        }
    }

    private void setUnnotify() {
        notifyStatus = false;
        if (mBluetoothDevice != null) {
            if (mClient != null) {
                mClient.unnotify(mBluetoothDevice.getAddress(), mService, mNotifyCharacter, new BleUnnotifyResponse() {
                    @Override
                    public void onResponse(int code) {
                    }
                });
            }
        }
    }

    private void setIndicate() {
        if (mBluetoothDevice != null) {
            mClient.indicate(mBluetoothDevice.getAddress(), mService, mCharacter, new BleNotifyResponse() {
                @Override
                public void onNotify(UUID service, UUID character, byte[] value) {

                }

                @Override
                public void onResponse(int code) {
                }
            });
        }
    }

    private void setUnindicate() {
        if (mBluetoothDevice != null) {
            mClient.unindicate(mBluetoothDevice.getAddress(), mService, mCharacter, new BleUnnotifyResponse() {
                @Override
                public void onResponse(int code) {
                }
            });
        }
    }

    private void readRssi() {
        if (mBluetoothDevice != null) {
            mClient.readRssi(mBluetoothDevice.getAddress(), new BleReadRssiResponse() {
                @Override
                public void onResponse(int code, Integer data) {
                }
            });
        }
    }

    private void clearRequest(int type) {
        if (mBluetoothDevice != null) {
            mClient.clearRequest(mBluetoothDevice.getAddress(), type);
        }
    }

    /**
     * Asks the client to refresh its cached data for the selected device's address; onClick calls
     * it before scanning. Nothing happens while no device is selected.
     */
    private void refreshCache() {
        if (mBluetoothDevice != null) {
            mClient.refreshCache(mBluetoothDevice.getAddress());
        }
    }

    /**
     * Starts classic discovery and an LE scan through the platform scanner; the scan callbacks
     * only call super.
     */
    private void startScanA() {
        mBluetoothAdapter.startDiscovery();
        mBluetoothAdapter.getBluetoothLeScanner().startScan(new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        });

    }

    /**
     * Cancels classic discovery only; LE searches made through mClient are stopped with stopSearch
     * instead.
     */
    private void stopScan() {
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    // 读取已配对的设备，然后重新开始扫描，12秒后停止
    private void getBoundedPrinters() {
        // Builds a name, MAC and device map for each bonded device inside the loop, then restarts
        // classic discovery; the delayed task stops it after 12 s if it is still running.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice mDevice : pairedDevices) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("NAME", mDevice.getName());
                map.put("MAC", mDevice.getAddress());
                map.put("Device", mDevice);
            }
        }
        stopScan();
        mBluetoothAdapter.startDiscovery();
        mHandler.postDelayed(() -> {
            if (mBluetoothAdapter.isDiscovering()) {
                stopScan();
            }
        }, 12000);
    }

    /**
     * An unbonded device gets createBond through reflection, and the receiver's BOND_BONDED
     * branch later starts ClientThread; a bonded device starts ClientThread at once. Reflection
     * failures are printed and ignored.
     */
    private void bondBT(BluetoothDevice device) {
        if (device == null) return;
        try {
            switch (device.getBondState()) {
                case BluetoothDevice.BOND_NONE:
                    Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                    createBondMethod.invoke(device);
                    break;
                case BluetoothDevice.BOND_BONDING:
                    // 正在配对
                    break;
                case BluetoothDevice.BOND_BONDED:
                    // 已配对
                    new ClientThread(device).start();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the classic RFCOMM link off the main thread, since connect() blocks. On success it
     * stores the socket in BTSocket, sets isConnected and starts the send loop through mHandler;
     * on IOException it only prints, leaving isConnected unchanged.
     */
    private class ClientThread extends Thread {
        BluetoothDevice device;

        public ClientThread(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            try {
                if (device == null) return;
                // The socket of an earlier attempt or lost link is closed before it is replaced.
                if (BTSocket != null) BTSocket.close();
                BTSocket = device
                        .createRfcommSocketToServiceRecord(MY_UUID);
                BTSocket.connect();
                showMag(R.string.msg_connect_success);
                isConnected = true;
                mHandler.post(rockerRunnable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the output stream on every call and writes the whole array; an empty array or an
     * IOException ends the call without effect.
     */
    private void writeClassic(byte[] bs) {
        if (BTSocket == null) return;
        try {
            outStream = BTSocket.getOutputStream();
            if (bs.length <= 0) return;
            outStream.write(bs);
        } catch (IOException e) {

        }
    }


    /**
     * Reads only what is available now: size comes from available(), the loop repeats read until
     * that many bytes have arrived, and the bytes are then handed to processBuffer.
     */
    private void readClassic() {
        if (BTSocket == null) return;
        try {
            inStream = BTSocket.getInputStream();
            if (inStream != null) {
                if (inStream.available() > 0) {
                    int size = inStream.available();
                    byte[] buffer = new byte[size];
                    int readCount = 0;
                    while (readCount < size) {
                        int len = inStream.read(buffer, readCount, size - readCount);
                        readCount += len;
                    }
                    processBuffer(buffer, readCount);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 截取第一个非正字节之前的数据
    private void processBuffer(byte[] buffer, int length) {
        // Counts the leading bytes that are positive as signed Java bytes, so the first 0 or any
        // value from 0x80 up stops it. Example: 41 42 00 43 gives realLen 2.
        int realLen = 0;
        for (int i = 0; i < length; i++) {
            if (buffer[i] > 0) {
                realLen++;
            } else {
                break;
            }
        }

        byte[] recBuffer = new byte[realLen];
        for (int j = 0; j < realLen; j++) {
            recBuffer[j] = buffer[j];
        }
    }

    /**
     * Main-looper message handler behind mHandler. Returning false lets Handler's own
     * handleMessage run as well.
     */
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECT_SUCCESS://连接成功
                    isConnected = true;
                    mHandler.post(rockerRunnable);
                    showMag(R.string.msg_connect_success);
                    mBluetoothIV.setImageResource(R.mipmap.bluetooth_press);
                    mDeviceName.setText(mBluetoothDevice.getName());
                    break;
                // Connect failure falls through to the disconnect case: both mark the link down,
                // reset the retry count and start the reconnect loop after 2 s.
                case CONNECT_FAILURE://连接失败
                case DISCONNECT_SUCCESS://断开连接成功
                    isConnected = false;
                    reconnectTime = 0;
                    mHandler.sendEmptyMessageDelayed(MSG_RECONNECT, 2000);
                    showMag(R.string.msg_disconnect);
                    mBluetoothIV.setImageResource(R.mipmap.bluetooth);
                    mDeviceName.setText("");
                    break;
                // Retry loop, active only in single-device mode. While disconnected it reconnects
                // by transport (ClientThread, BLEManager or connectDevice) and reschedules itself
                // every 5 s while reconnectTime is at most 10. reconnectTime starts at 0, so
                // counts 0 to 11 give 12 attempts before it stops. Once connected it cancels
                // pending retries.
                case MSG_RECONNECT:
                    if (!mApplication.isConnectedAlone) {
                        break;
                    }
                    isReconnect = true;
                    if (!isConnected) {
                        if (!isBluetoothLe) {
                            if (mBluetoothDevice != null) {
                                new ClientThread(mBluetoothDevice).start();
                            }
                        } else {
                            if (mBluetoothDevice != null) {
                                if (bleManager != null) {
                                    bleManager.reconnectBleDevice(ControlActivity.this);
                                } else {
                                    if (mApplication.isConnectedAlone) {
                                        connectDevice(mBluetoothDevice, mBleConnectStatusListener);
                                    } else {
                                        reconnectDevices();
                                    }
                                }
                            }
                        }
                        // Removing first keeps at most one MSG_RECONNECT queued, even when several
                        // sources started the loop.
                        mHandler.removeMessages(MSG_RECONNECT);
                        if (reconnectTime <= 10)
                            mHandler.sendEmptyMessageDelayed(MSG_RECONNECT, 5000);
                        reconnectTime++;
                    } else {
                        mHandler.removeMessages(MSG_RECONNECT);
                    }
                    break;
                case MSG_RECONNECT_D:
                    if (bleManager != null) {
                        bleManager.reconnectBleDevice(ControlActivity.this);
                    }
                    break;
                case DISCOVERY_DEVICE:
                    break;
                case DISCOVERY_OUT_TIME:

                    break;
                case BT_OPENED:
                    break;
                case BT_CLOSED:
                    break;
                case SEND_SUCCESS:
                    break;
                // arg1 is the unsigned battery byte, 0 to 255. The text shows the number capped at
                // 100%, and the icon has four levels: above 75, 51–75, 26–50 and 1–25 in red.
                // Example: 60 shows 60% with bat_green_3; 0 shows 0% and keeps the previous icon.
                case MSG_UPDATE_BAT:
                    mBatTv.setText(msg.arg1 + "%");
                    if (msg.arg1 > 100) {
                        mBatTv.setText("100%");
                        mBatIv.setImageResource(R.mipmap.bat_green_4);
                    } else if (msg.arg1 > 75 && msg.arg1 <= 100) {
                        mBatIv.setImageResource(R.mipmap.bat_green_4);
                    } else if (msg.arg1 <= 75 && msg.arg1 > 50) {
                        mBatIv.setImageResource(R.mipmap.bat_green_3);
                    } else if (msg.arg1 <= 50 && msg.arg1 > 25) {
                        mBatIv.setImageResource(R.mipmap.bat_green_2);
                    } else if (msg.arg1 <= 25 && msg.arg1 > 0) {
                        mBatIv.setImageResource(R.mipmap.bat_red_1);
                    } else {
                        mBatTv.setText("0%");

                    }
                    break;
                case MSG_SCANING_STATUS:
                    isScaning = false;
                    break;
            }
            return false;
        }
    };
    /**
     * Reconnect attempts since the last disconnect; reset by the receiver and by mCallback, and
     * compared against 10 in the retry loop.
     */
    private int reconnectTime = 0;
    /**
     * Send loop on the main looper, every 20 ms. It first checks an armed roll: if
     * channelOriginal1 deviates beyond channel it rolls in direction 1 (below 128) or 2 (above),
     * otherwise channelOriginal2 gives 3 or 4. A fired roll disarms and schedules holdRunnable
     * after 300 ms to clear it. Then packageOf8() goes to the RFCOMM socket (a device that is not LE),
     * otherwise to one LE device or to all of them.
     */
    private Runnable rockerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRoll) {
                if (AppUtils.getSubtract(mProtocol1.channelOriginal1, 128) > channel) {
                    if (mProtocol1.channelOriginal1 < 128) {
                        mProtocol1.rollDirect(1);
                    } else if (mProtocol1.channelOriginal1 > 128) {
                        mProtocol1.rollDirect(2);
                    }
                    isRoll = false;
                    mProtocol1.roll();
                    mHandler.removeCallbacks(holdRunnable);
                    mHandler.postDelayed(holdRunnable, 300);
                } else if (AppUtils.getSubtract(mProtocol1.channelOriginal2, 128) > channel) {
                    if (mProtocol1.channelOriginal2 < 128) {
                        mProtocol1.rollDirect(3);
                    } else if (mProtocol1.channelOriginal2 > 128) {
                        mProtocol1.rollDirect(4);
                    }
                    isRoll = false;
                    mProtocol1.roll();
                    mHandler.removeCallbacks(holdRunnable);
                    mHandler.postDelayed(holdRunnable, 300);
                }
            }
            if (!isBluetoothLe) {
                writeClassic(mProtocol1.packageOf8());
            } else if (mApplication.isConnectedAlone) {
                writeLe(mProtocol1.packageOf8());
            } else {
                writeLes(mProtocol1.packageOf8());
            }
            // Removing pending copies before rescheduling merges extra posts from onResume,
            // connects and the receiver into a single 20 ms chain.
            mHandler.removeCallbacks(rockerRunnable);
            mHandler.postDelayed(rockerRunnable, 20);
        }
    };
    /**
     * Ends a one-shot command or roll: clears both Protocol1 flags, sets roll direction 0, disarms
     * isRoll and restores the roll icon.
     */
    Runnable holdRunnable = new Runnable() {
        @Override
        public void run() {
            mProtocol1.clearFlag1();
            mProtocol1.clearFlag2();
            mRollIv.setImageResource(R.mipmap.btn_roll);
            mProtocol1.rollDirect(0);
            isRoll = false;
        }
    };

    /**
     * Posts the toast to mHandler so callers on other threads, such as ClientThread, can use it.
     */
    private void showMag(int resource) {
        mHandler.post(() -> {
            ToastUtils.show(resource);
        });
    }

    /**
     * Wraps each LE scan hit and its rssi in a BLEDevice and forwards it to
     * onDeviceSearchListener.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device == null) return;
            String name = device.getName();
            BLEDevice bleDevice = new BLEDevice(device, rssi);
            if (onDeviceSearchListener != null) {
                onDeviceSearchListener.onDeviceFound(bleDevice);
            }
        }
    };

    /**
     * Turns search events into DISCOVERY_DEVICE and DISCOVERY_OUT_TIME messages; mCallback's cases
     * for both are empty.
     */
    private OnDeviceSearchListener onDeviceSearchListener = new OnDeviceSearchListener() {
        @Override
        public void onDeviceFound(BLEDevice device) {
            Message msg = new Message();
            msg.what = DISCOVERY_DEVICE;
            msg.obj = device;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onDiscoveryOutTime() {
            Message msg = new Message();
            msg.what = DISCOVERY_OUT_TIME;
            mHandler.sendMessage(msg);
        }
    };
    /**
     * Bridges BLEManager events into mCallback. The link counts as up only after service discovery
     * succeeds, which sends CONNECT_SUCCESS; connect and discovery failures send CONNECT_FAILURE
     * and so start the retry loop.
     */
    private OnBleConnectListener onBleConnectListener = new OnBleConnectListener() {
        @Override
        public void onConnecting(BluetoothGatt gatt, BluetoothDevice device) {

        }

        @Override
        public void onConnectSuccess(BluetoothGatt gatt, BluetoothDevice device, int mtu) {
            // Stops pending retries as soon as the link is up, before service discovery finishes.
            mHandler.removeMessages(MSG_RECONNECT);
        }

        @Override
        public void onConnectFailure(BluetoothGatt gatt, BluetoothDevice device, String exception, int status) {
            Message msg = new Message();
            msg.what = CONNECT_FAILURE;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onDisConnectSuccess(BluetoothGatt gatt, BluetoothDevice device, int status) {
            // Disconnect reports within 1 s of the previous one, as judged by
            // AppUtils.isFastDoubleClick, are dropped, so one drop does not start the retry loop
            // twice.
            if (!AppUtils.isFastDoubleClick(1000)) {
                Message msg = new Message();
                msg.what = DISCONNECT_SUCCESS;
                msg.obj = status;
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onDisConnecting(BluetoothGatt gatt, BluetoothDevice device) {

        }

        @Override
        public void onServiceDiscoverySucceed(BluetoothGatt gatt, BluetoothDevice device, int status) {
            Message msg = new Message();
            msg.what = CONNECT_SUCCESS;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onServiceDiscoveryFailed(BluetoothGatt gatt, BluetoothDevice device, String exception) {
            Message msg = new Message();
            msg.what = CONNECT_FAILURE;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onReceiveMessage(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] curData) {
            // Same battery frame rule as setNotify: first byte 0x66, value in the second byte.
            if ((curData[0] & 0xff) == 0x66) {
                Message msg = new Message();
                msg.what = MSG_UPDATE_BAT;
                msg.arg1 = (curData[1] & 0xff);
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onReceiveError(String exception) {
            Message msg = new Message();
            msg.what = RECEIVE_FAILURE;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onWriteSuccess(BluetoothGatt gatt, BluetoothDevice device, byte[] curData) {
            Message msg = new Message();
            msg.what = SEND_SUCCESS;
            msg.obj = curData;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onWriteFailure(BluetoothGatt gatt, BluetoothDevice bleAddress, byte[] curData, String exception) {
            Message msg = new Message();
            msg.what = SEND_FAILURE;
            msg.obj = curData;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onMTUSetFailure(String exception) {

        }

        @Override
        public void onMTUSetSuccess(String status, int mtu) {

        }

        @Override
        public void onReadRssi(BluetoothGatt gatt, int rssi, int status) {

        }
    };

    /**
     * Restarts BLEManager discovery with a 15 s limit, stopping any discovery already running;
     * does nothing without bleManager.
     */
    private void searchBtDevice() {
        if (bleManager == null) return;
        if (bleManager.isDiscovery())
            bleManager.stopDiscoveryDevice();
        bleManager.startDiscoveryDevice(onDeviceSearchListener, 15000);
    }

    /**
     * Creates the device dialog once and reuses it; later calls only reshow it with the current
     * mDatasList.
     */
    private void showRecycleDialog() {
        if (recycleDialog == null) {
            recycleDialog = new RecycleDialog(this, new OnSelectedListener() {
                @Override
                public void onSelected(Object object) {
                    // Taps within 1 s of the previous one are ignored. A null selection means
                    // rescan; a device selection first drops the current link, then connects to
                    // the new device according to its type.
                    if (!AppUtils.isFastDoubleClick(1000)) {
                        SoundPoolUtil.getInstance(ControlActivity.this).play(3);
                        if (object == null) {
                            if (!isScaning) {
                                startScan();
                            }
                        } else {
                            // The old link is closed before mBluetoothDevice is replaced, because
                            // the disconnect calls use that field's address.
                            if (isConnected) {
                                if (isBluetoothLe) {
                                    if (mBluetoothDevice != null) {
                                        if (bleManager != null) {
                                            bleManager.disConnectDevice();
                                        } else {
                                            if (mApplication.isConnectedAlone)
                                                disconnectDevice(mBluetoothDevice, mBleConnectStatusListener);
                                        }
                                    }
                                } else {
                                    if (BTSocket != null) {
                                        try {
                                            BTSocket.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        BTSocket = null;
                                    }
                                }
                            }
                            mSearchResultDevice = (SearchResult) object;
                            mBluetoothDevice = mSearchResultDevice.device;
                            if (mBluetoothDevice == null) return;
                            // LE devices connect through BLEManager when it is present, otherwise
                            // through connectDevice in single-device mode or connectDevices in
                            // multi-device mode; other device types go through bonding and RFCOMM.
                            if (mBluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                                isBluetoothLe = true;
                                if (bleManager != null) {
                                    bleManager.connectBleDevice(ControlActivity.this, mBluetoothDevice, 15000, mService.toString(), mNotifyCharacter.toString(), mCharacter.toString(), onBleConnectListener);
                                } else {
                                    if (mApplication.isConnectedAlone) {
                                        connectDevice(mBluetoothDevice, mBleConnectStatusListener);
                                    } else {
                                        connectDevices(mBluetoothDevice);
                                    }
                                }
                            } else {
                                isBluetoothLe = false;
                                bondBT(mBluetoothDevice);
                            }
                            recycleDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onError() {
                    // Stops the running library search when the dialog reports an error.
                    mClient.stopSearch();
                }
            }, mDatasList);
            recycleDialog.show();
        } else {
            if (!recycleDialog.isShowing())
                recycleDialog.show(mDatasList);
        }
    }

}
