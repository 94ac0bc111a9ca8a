/*
 * Drives a Bluetooth car from one screen. It scans for LE devices, lists them in a RecycleDialog,
 * connects the chosen one through the bound BleService, and streams control frames to it. The
 * stick view, and the tilt view in motion mode, write channel values into the shared Protocol1
 * instance. rockerRunnable reads those values every 40 ms and sends packageOf8 while isConnected
 * is true. BleReceiver turns service and system broadcasts into connection state, icon changes,
 * reconnect messages and battery updates, while timed work goes through mHandler on the main
 * looper. mBleService is set only once onServiceConnected runs, and the connect, disconnect, send
 * and GATT paths call it.
 */
package com.lanvaria.bluetoothcar;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvaria.beans.SearchResult;
import com.lanvaria.dialog.RecycleDialog;
import com.lanvaria.interfaces.MsgCallback;
import com.lanvaria.interfaces.OnSelectedListener;
import com.lanvaria.service.BleService;
import com.lanvaria.utils.AppUtils;
import com.lanvaria.utils.BufChangeHex;
import com.lanvaria.utils.Protocol1;
import com.lanvaria.utils.SoundPoolUtil;
import com.lanvaria.utils.ToastUtils;
import com.lanvaria.widget.ManualView;
import com.lanvaria.widget.MotionView;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙通信界面
 */
public class ControlLeActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = "ControlLeActivity";

    /**
     * Shared frame builder: the stick and motion callbacks write channel values into it, the speed
     * button and roll logic set its modes, and rockerRunnable turns it into a frame with
     * packageOf8 on each send.
     */
    private Protocol1 mProtocol1 = new Protocol1();
    private View mViewControl;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothSocket BTSocket = null;
    private OutputStream outStream = null;
    private InputStream inStream = null;
    private ManualView mManualView;
    private MotionView mMotionView;
    /**
     * mBluetoothDeviceList, mRssiList and mDatasList are filled in step by the LE scan callback,
     * one entry per new device; the device list is the one checked for duplicates and mDatasList
     * is what the selection dialog shows.
     */
    private List<BluetoothDevice> mBluetoothDeviceList;
    private List<String> mRssiList;
    /**
     * Device picked in the dialog; writeLe sends only while it is set, the reconnect loop
     * reconnects to it and the ACL broadcast cases ignore every other device.
     */
    private BluetoothDevice mBluetoothDevice;
    // 蓝牙名称
    private TextView mDeviceName;

    // 设备信息
    private TextView mSpeedTv;
    private TextView mBatTv;
    private ImageView mBatIv;
    private ImageView mRollIv;

    // 车的控制功能部分
    private ImageView mBackIV, mMotionIV, mBluetoothIV, mRockerIV;
    // 连接状态
    private boolean isConnected, isReconnect;
    private boolean isManual;
    /**
     * isMotionMode lets tilt values drive the channels; isRoll marks a roll as armed, waiting for
     * a stick push that rockerRunnable turns into a roll command.
     */
    private boolean isMotionMode, isRoll;
    private boolean isRight;
    /**
     * What codes for mHandler messages; the switch in mCallback decides the action for each one.
     */
    private static final int CONNECT_SUCCESS = 0x1;
    private static final int CONNECT_FAILURE = 0x2;
    private static final int DISCONNECT_SUCCESS = 0x3;
    private static final int MSG_RECONNECT = 0xABCD;
    private static final int MSG_UPDATE_BAT = 0xABCE;
    private static final int MSG_SCANING_STATUS = 0xABCF;
    private static final int MSG_RECONNECT_D = 0xABDA;

    private boolean isSpeedMode;
    private boolean isRegisterReceiver, isScaning;

    private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private Handler mHandler;
    private SearchResult mSearchResultDevice;
    private List<SearchResult> mDatasList;
    /**
     * Starts true so GATT connect and disconnect broadcasts toggle the notify flag; picking a
     * non-LE device in the dialog sets it false.
     */
    private boolean isBluetoothLe = true;
    BleReceiver mBleReceiver;
    private BleService mBleService;
    BluetoothManager mBluetoothManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_control);

        // Handler on the main looper with mCallback as its callback; it is created before initBle
        // because the scan stop and the toasts post to it.
        mHandler = new Handler(getMainLooper(), mCallback);
        initView();

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // Passes the app-wide isFuncMode setting to setSendNoPer before any frame is built.
        mProtocol1.setSendNoPer(MainApplication.getInstance().isFuncMode());
        // initBle may start a scan whose callback adds to the lists that initData creates right
        // after; registerBleReceiver then binds BleService and registers the broadcast receiver.
        initBle();
        initData();
        registerBleReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isConnected) {
            // Restarts the 40 ms send loop after half a second, but only if a link is already up;
            // onPause removes it so nothing is sent while the screen is hidden.
            mHandler.postDelayed(rockerRunnable, 500);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(rockerRunnable);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Teardown stops the tilt sensor and any LE scan, unregisters the receiver once, unbinds
        // the service and drops every pending runnable and message, so no timed send, reconnect or
        // scan stop runs after destruction.
        mMotionView.finishSensor();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        if (mBleReceiver != null) {
            unregisterReceiver(mBleReceiver);
            mBleReceiver = null;
            isRegisterReceiver = false;
        }
        unbindService(mServiceConnection);
        mBleService = null;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 初始化控件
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
        mRollIv = findViewById(R.id.con_roll_iv);

        mBackIV.setOnClickListener(this);
        mBluetoothIV.setOnClickListener(this);
        mRockerIV.setOnClickListener(this);
        mMotionIV.setOnClickListener(this);
        mSpeedTv.setOnClickListener(this);
        mRollIv.setOnClickListener(this);
        manualViewInit();
        motionViewInit();
    }

    /**
     * Checks for BLE support and asks the user to enable Bluetooth when the adapter is missing or
     * not on; without the BLE feature it shows a message and closes the screen.
     */
    private void initBluetooth() {
        PackageManager pm = getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showMag(R.string.msg_not_support);
            finish();
            return;
        }
        if (mBluetoothAdapter == null || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            // 本设备没有发现蓝牙设备或未开启蓝牙，则请求用户进行打开操作
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Gets the default adapter and shows a not-supported toast if there is none. If Bluetooth is
     * off it raises the enable request with code 1, whose result onActivityResult only passes to
     * super. Otherwise it starts the 10 s LE scan.
     */
    private void initBle() {
        //检测本地是否支持蓝牙模块
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //不支持显示
        if (mBluetoothAdapter == null) {
            showMag(R.string.msg_not_support);
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            // 本设备没有发现蓝牙设备或未开启蓝牙，则请求用户进行打开操作
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 1);
            return;
        }

        scanBleDevice();

    }

    /**
     * Replaces the three scan lists with empty ones, so a rescan lists devices from scratch; the
     * dialog is handed mDatasList when it is shown.
     */
    private void initData() {
        mDatasList = new ArrayList<>();
        mBluetoothDeviceList = new ArrayList<>();
        mRssiList = new ArrayList<>();
    }

    private void registerBleReceiver() {
        // The service is bound and started on every call, while isRegisterReceiver keeps the
        // receiver from being registered twice; startScan calls this again on each rescan.
        Intent gattServiceIntent = new Intent(this, BleService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        startService(gattServiceIntent);
        if (!isRegisterReceiver) {
            // One filter covers both the BleService actions and the system adapter and device
            // broadcasts.
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BleService.ACTION_GATT_CONNECTED);
            intentFilter.addAction(BleService.ACTION_GATT_DISCONNECTED);
            intentFilter.addAction(BleService.ACTION_GATT_SERVICES_DISCOVERED);
            intentFilter.addAction(BleService.ACTION_DATA_AVAILABLE);
            intentFilter.addAction(BleService.ACTION_CONNECTING_FAIL);

            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mBleReceiver = new BleReceiver();
            registerReceiver(mBleReceiver, intentFilter);
            isRegisterReceiver = true;
        }
    }

    /**
     * Runs on the main thread for the actions registered above and maps each one to state, icon
     * and toast changes; several registered actions take no action here.
     */
    private class BleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    break;
                case BleService.ACTION_CONNECTING_FAIL:
                    // A failed connect is followed by an explicit disconnect through the service.
                    mBleService.disconnect();
                    break;
                case BleService.ACTION_GATT_CONNECTED:
                    // A GATT connect marks the link as up and sets the notify flag but does not
                    // post rockerRunnable; that loop is started by the ACL connected case, by
                    // CONNECT_SUCCESS or by onResume.
                    isConnected = true;
                    mBluetoothIV.setImageResource(R.mipmap.bluetooth_press);
                    if (isBluetoothLe) {
                        setNotify();
                    }
                    showMag(R.string.msg_connect_success);
                    break;

                case BluetoothDevice.ACTION_FOUND://发现远程设备
                    // device comes from EXTRA_DEVICE, which only the Bluetooth device broadcasts
                    // carry. The BleService actions leave it null.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        device.getName();
                        device.getAddress();
                    }
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // 绑定状态改变的广播
                    if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                        //正在绑定
                        showMag(R.string.msg_bond_start);
                    } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        // 绑定成功
                        showMag(R.string.msg_bond_success);

                    } else {
                        // 绑定失败
                        device.getBondState();
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    break;
                case BleService.ACTION_GATT_DISCONNECTED:
                    // Clears the link flag and the notify flag, then calls release on the service.
                    isConnected = false;
                    mBluetoothIV.setImageResource(R.mipmap.bluetooth);
                    if (isBluetoothLe) {
                        setUnnotify();
                    }

                    mBleService.release();
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    // Links of other devices, such as a headset, leave the car's state alone.
                    if (!device.equals(mBluetoothDevice)) break;
                    isConnected = true;
                    mHandler.post(rockerRunnable);
                    showMag(R.string.msg_connect_success);
                    mBluetoothIV.setImageResource(R.mipmap.bluetooth_press);
                    mDeviceName.setText(device.getName());
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    if (!device.equals(mBluetoothDevice)) break;
                    isConnected = false;
                    mHandler.removeCallbacks(rockerRunnable);
                    // Reconnecting starts one second after the selected car drops; MSG_RECONNECT
                    // then retries every 2 s until isConnected is true again.
                    mHandler.sendEmptyMessageDelayed(MSG_RECONNECT, 1000);
                    showMag(R.string.msg_disconnect);
                    mBluetoothIV.setImageResource(R.mipmap.bluetooth);
                    mDeviceName.setText("");
                    break;
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    break;
                case BleService.ACTION_DATA_AVAILABLE:
                    // The payload is logged as hex; for a battery frame the second byte, read as 0
                    // to 255, becomes arg1 of MSG_UPDATE_BAT, so bytes 0x66 0x3C give 60.
                    byte[] bytes = intent.getByteArrayExtra(BleService.EXTRA_DATA);
                    Log.i(TAG, "onNotify: 收到通知= " + BufChangeHex.toHex(bytes));
                    // 0x66 开头为电量数据
                    if ((bytes[0] & 0xff) == 0x66) {
                        Message message = new Message();
                        message.what = MSG_UPDATE_BAT;
                        message.arg1 = bytes[1] & 0xff;
                        mHandler.sendMessage(message);
                    }
                    break;

            }
        }
    }

    /**
     * Does nothing without an adapter; results arrive in mLeScanCallback and mStopScanRunnable
     * ends the scan.
     */
    private void scanBleDevice() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            // The scan stops itself after 10 s. stopLeScan is called first, and the stop queued by
            // an earlier call is removed, so that a repeated call restarts the full scan instead of
            // stacking two.
            mHandler.removeCallbacks(mStopScanRunnable);
            mHandler.postDelayed(mStopScanRunnable, 1000 * 10);
        }
    }

    /**
     * Set by setNotify and cleared by setUnnotify on a GATT disconnect; setNotify returns early
     * while it is true.
     */
    boolean notifyStatus;


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.con_bluetoothcar:
                //搜索蓝牙
                SoundPoolUtil.getInstance(this).play(3);
                //检测本地蓝牙是否打开
                if (mBluetoothAdapter == null || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, 1);
                } else {
                    if (!mBluetoothAdapter.isDiscovering() && !isScaning) {
                        startScan();
                    }
                }
                showRecycleDialog();
                break;
            case R.id.con_backcar_bluetooth:
                SoundPoolUtil.getInstance(this).play(3);
                finish();
                break;
            case R.id.con_rockercon_bluetooth: // 进入升级界面
                SoundPoolUtil.getInstance(this).play(3);
                // The update screen gets the selected BluetoothDevice as the parcelable extra
                // devaddr; with nothing selected the tap only plays the sound.
                if (mBluetoothDevice != null) {
                    Intent intent = new Intent(this, UpdateActivity.class);
                    intent.putExtra("devaddr", mBluetoothDevice);
                    startActivity(intent);
                }
                break;
            case R.id.con_motion: //重力
                // Turning motion mode off recentres both drawn sticks at 128,128 and calls
                // resetValue, so the last tilt position stops steering; the new mode is then
                // passed to both views.
                isMotionMode = !isMotionMode;
                if (isMotionMode) {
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
            case R.id.con_speed_tv: //速度 30 60 100
                // Cycles the speed 3, 6, 9 and back to 3, shown as 30%, 60% and 100%; at 6, for
                // example, a tap sets 9 and shows 100%. Any other speed value leaves both
                // unchanged.
                if (mProtocol1.getSpeed() == 3.0) {
                    mSpeedTv.setText("60%");
                    mProtocol1.setSpeedLocal(6);
                } else if (mProtocol1.getSpeed() == 6.0) {
                    mSpeedTv.setText("100%");
                    mProtocol1.setSpeedLocal(9);
                } else if (mProtocol1.getSpeed() == 9.0) {
                    mSpeedTv.setText("30%");
                    mProtocol1.setSpeedLocal(3);
                }
                break;

            case R.id.con_roll_iv: //翻滚
                // Tapping while a roll is armed cancels it at once by posting holdRunnable; arming
                // gives the user 4 s to push a stick, after which holdRunnable disarms it.
                if (isRoll) { //之前状态为按下
                    isRoll = false;
                    mRollIv.setImageResource(R.mipmap.btn_roll);
                    mHandler.post(holdRunnable);
                } else {
                    isRoll = true;
                    mRollIv.setImageResource(R.mipmap.btn_roll_pre);
                    mHandler.removeCallbacks(holdRunnable);
                    mHandler.postDelayed(holdRunnable, 4000);
                }

            default:
                break;
        }
    }

    /**
     * Sets up stick mode: hides the tilt view, centres the right stick and applies the app-wide
     * hand and single-channel settings.
     */
    public void manualViewInit() {
        isManual = true;
        mMotionView.setVisibility(View.GONE);
        mManualView.setRightRudderPoint(new Point(128, 128));
        mManualView.setRight(MainApplication.getInstance().isRightMode());
        mManualView.setSpeed(2);
        mManualView.setSingleChannalMode(MainApplication.getInstance().isSingleChannel);
        mManualView.setMsgCallback(new MsgCallback() {
            @Override
            public void onCallback(Message msg) {
                // 摇杆触摸消息
                if (msg.what == ManualView.MANUAL_VALUE) {
                    Bundle bundle = msg.getData();
                    if (mManualView.getVisibility() == View.VISIBLE) {
                        mProtocol1.setChannel1(bundle.getInt("Channel1"));
                        mProtocol1.setChannel2(bundle.getInt("Channel2"));
                        mProtocol1.setChannel3(bundle.getInt("Channel4"));
                        mProtocol1.setChannel4(bundle.getInt("Channel3"));
                    }
                }
            }

            @Override
            public void onReset(Message msg) {
                // A reset centres all four channels at 128, the neutral value used throughout this
                // class.
                mProtocol1.setChannel1(128);
                mProtocol1.setChannel2(128);
                mProtocol1.setChannel3(128);
                mProtocol1.setChannel4(128);
            }
        });
    }

    /**
     * Guards motionViewInit so the sensor is started and the callback is set only once per
     * activity instance.
     */
    private boolean initMotion;

    public void motionViewInit() {
        if (initMotion) return;
        initMotion = true;

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        mMotionView.startSensor();
        mMotionView.setMsgCallback(new MsgCallback() {
            @Override
            public void onCallback(Message msg) {
                // 重力感应消息
                if (msg.what == MotionView.MOTION_VALUE) {
                    Bundle bundle = msg.getData();
                    // chanel2 is (255 - Channel2) & 0xff, since subtraction binds tighter than the
                    // mask; for Channel2 = 55 it is 200, which the stick drawing flips back to 55
                    // with 255 - chanel2.
                    int chanel1 = bundle.getInt("Channel1") & 0xff;
                    int chanel2 = 255 - bundle.getInt("Channel2") & 0xff;
                    int degree = bundle.getInt("degreeCurrent");
                    boolean stepflg = bundle.getBoolean("step");

                    // Tilt moves the channels only in motion mode. In single-channel mode chanel1
                    // goes to channel 1 and chanel2 to channel 3, and the hand setting only
                    // decides which drawn stick shows left-right and which shows forward-back.
                    if (MainApplication.getInstance().isSingleChannel) {
                        //手机横着

                        if (isMotionMode) { // 重力模式
                            if (mManualView.isRight()) { //右手模式
                                //控左轮+ 控右轮+
                                // 1通道表示左摇杆的方向 3通道表示右摇杆的方向
                                // 手机横着 左边尾转 chanel1 左右移动 chanel2 前后移动
                                // 右边尾转 chanel1 左右移动 chanel2 前后移动
                                // 向右边移动大
                                mProtocol1.setChannel1(chanel1);
                                // 向前方小幅度移动增大
                                mProtocol1.setChannel3(chanel2);
                                mManualView.setLeftRudderPoint(new Point(chanel1, 128));
                                mManualView.setRightRudderPoint(new Point(128, 255 - chanel2));
                            } else {
                                mProtocol1.setChannel1(chanel1);
                                mProtocol1.setChannel3(chanel2);
                                mManualView.setLeftRudderPoint(new Point(128, 255 - chanel2));
                                mManualView.setRightRudderPoint(new Point(chanel1, 128));
                            }
                        }
                    } else {
                        //手机竖着

                        if (isMotionMode) { // 重力模式
                            //控左轮+
                            mProtocol1.setChannel2(chanel2);
                            if (mManualView.isRight()) { //右手模式
                                //控右轮+
                                mProtocol1.setChannel4(chanel1);
                                mManualView.setLeftRudderPoint(new Point(chanel1, 255 - chanel2));
                            } else {
                                //控右轮-
                                mProtocol1.setChannel1(chanel1);
                                mManualView.setRightRudderPoint(new Point(chanel1, 255 - chanel2));
                            }
                        }
                    }

                }

            }

            @Override
            public void onReset(Message msg) {
                mProtocol1.setChannel1(128);
                mProtocol1.setChannel2(128);
                mProtocol1.setChannel3(128);
                mProtocol1.setChannel4(128);
            }
        });
    }

    /**
     * Full rescan: restarts the 10 s LE scan, empties the result lists and binds the service
     * again, registering the receiver if needed.
     */
    private void startScan() {
        scanBleDevice();
        initData();
        registerBleReceiver();
    }

    /**
     * Scanning stops before connecting; the service connects by address, and the outcome comes
     * back to BleReceiver as a GATT broadcast.
     */
    private void connectDevice(BluetoothDevice bluetoothDevice) {
        Log.i(TAG, "connectDevice: mClient");
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        mBleService.connect(mBluetoothAdapter, bluetoothDevice.getAddress());
        showMag(R.string.msg_connecting);
    }

    /**
     * Stops any LE scan, then has the service drop the current link; the argument itself is not
     * used.
     */
    private void disconnectDevice(BluetoothDevice bluetoothDevice) {
        Log.i(TAG, "disconnectDevice: mClient");
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        mBleService.disconnect();
    }


    private void readLe() {
    }

    /**
     * Every 40 ms frame from rockerRunnable passes through here; it is logged as hex and sent
     * through the service only once a device has been selected.
     */
    private void writeLe(byte[] bytes) {
        Log.i(TAG, "writeLe: 发送" + BufChangeHex.toHex(bytes));
        if (mBluetoothDevice != null) {
            mBleService.sendData(bytes);
        }
    }

    private void writeNoRsp(byte[] bytes) {
        Log.i(TAG, "writeLe: 发送" + BufChangeHex.toHex(bytes));
        if (mBluetoothDevice != null) {
        }
    }

    private void readDescriptor() {
    }

    private void writeDescriptor(byte[] bytes) {

    }

    private void setNotify() {
        if (notifyStatus) {
            return;
        }
        notifyStatus = true;
    }

    private void setUnnotify() {
        notifyStatus = false;
    }

    private void setIndicate() {
    }

    private void setUnindicate() {
    }

    private void readRssi() {
    }

    /**
     * Send loop on the main thread: it handles an armed roll, sends one packageOf8 frame if
     * connected, then reschedules itself in 40 ms, removing any queued copy first so only one loop
     * runs.
     */
    private Runnable rockerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRoll) {
                // An armed roll fires on the first stick moved more than channel (20) from centre,
                // as measured by getSubtract. For example, channelOriginal1 = 100 gives direction
                // 1 and 160 gives direction 2. Channel 1 is checked before channel 2, whose low
                // and high sides give 3 and 4.
                if (AppUtils.getSubtract(mProtocol1.channelOriginal1, 128) > channel) {
                    if (mProtocol1.channelOriginal1 < 128) {
                        mProtocol1.rollDirect(1);
                    } else if (mProtocol1.channelOriginal1 > 128) {
                        mProtocol1.rollDirect(2);
                    }
                    // Disarming before roll() makes the roll fire once; holdRunnable clears the
                    // protocol flags and direction 300 ms later.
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
            if (isConnected) {
                writeLe(mProtocol1.packageOf8());
            }
            mHandler.removeCallbacks(rockerRunnable);
            mHandler.postDelayed(rockerRunnable, 40);
        }
    };


    /**
     * Ends a roll or an armed wait: clears both protocol flags, sets direction 0, restores the
     * button image and disarms.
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
     * Stick travel from centre, on the 0 to 255 channel scale, that an armed roll needs before it
     * fires.
     */
    public int channel = 20;
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                //更新电量
                case MSG_UPDATE_BAT:
                    // Shows arg1 as a percentage and picks the icon by quarter: above 100 shows
                    // 100% with four bars, 76 to 100 four bars, 51 to 75 three, 26 to 50 two, 1 to
                    // 25 the red one, and 0 shows 0% and keeps the previous icon. For example, 60
                    // shows 60% with three bars.
                    mBatTv.setText(msg.arg1 + "%");
                    if (msg.arg1 > 100) {
                        mBatTv.setText("100%");
                        mBatIv.setImageResource(R.mipmap.bat_green_4);
                    } else if (msg.arg1 > 75 && msg.arg1 <= 100) {
                        mBatIv.setImageResource(R.mipmap.bat_green_4);
                    } else if (msg.arg1 > 50 && msg.arg1 <= 75) {
                        mBatIv.setImageResource(R.mipmap.bat_green_3);
                    } else if (msg.arg1 > 25 && msg.arg1 <= 50) {
                        mBatIv.setImageResource(R.mipmap.bat_green_2);
                    } else if (msg.arg1 > 0 && msg.arg1 <= 25) {
                        mBatIv.setImageResource(R.mipmap.bat_red_1);
                    } else {
                        mBatTv.setText("0%");
                    }
                    break;
                case MSG_SCANING_STATUS:
                    isScaning = false;
                    break;
                case MSG_RECONNECT_D:
                    break;
                // While disconnected, each run retries the connection, removes any queued copy and
                // schedules the next run in 2 s, so exactly one retry is pending; once connected
                // it only removes pending retries.
                case MSG_RECONNECT:
                    isReconnect = true;
                    if (!isConnected) {
                        if (mBluetoothDevice != null) {
                            connectDevice(mBluetoothDevice);
                        }
                        mHandler.removeMessages(MSG_RECONNECT);
                        mHandler.sendEmptyMessageDelayed(MSG_RECONNECT, 2000);
                    } else {
                        mHandler.removeMessages(MSG_RECONNECT);
                    }
                    break;
                case CONNECT_FAILURE:
                case DISCONNECT_SUCCESS:
                    // These codes stop the send loop, clear the device name and schedule a
                    // reconnect after 2 s.
                    isConnected = false;
                    mHandler.removeCallbacks(rockerRunnable);
                    mHandler.sendEmptyMessageDelayed(MSG_RECONNECT, 2000);
                    showMag(R.string.msg_disconnect);
                    mBluetoothIV.setImageResource(R.mipmap.bluetooth);
                    mDeviceName.setText("");
                    break;

                case CONNECT_SUCCESS:
                    isConnected = true;
                    mHandler.post(rockerRunnable);
                    showMag(R.string.msg_connect_success);
                    mBluetoothIV.setImageResource(R.mipmap.bluetooth_press);
                    mDeviceName.setText(mBluetoothDevice.getName());

                    break;
            }
            return false;
        }
    };

    /**
     * Runs for each advertisement. Unnamed devices, the name NULL, devices already listed and a
     * zero RSSI are skipped, so each device enters the three lists once, with its first RSSI.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device == null) {
                return;
            }
            if (device.getName() == null || device.getName().equals("NULL")
                    || mBluetoothDeviceList.contains(device) || rssi == 0) {
                return;
            }
            mBluetoothDeviceList.add(device);
            SearchResult sr = new SearchResult(device, rssi, null);
            mDatasList.add(sr);
            mRssiList.add(String.valueOf(rssi));
            // An open dialog gets the updated list right away.
            if (recycleDialog != null && recycleDialog.isShowing()) {
                recycleDialog.setData(mDatasList);
            }
        }
    };

    /**
     * Posted by scanBleDevice 10 s after a scan starts.
     */
    private final Runnable mStopScanRunnable = () -> mBluetoothAdapter.stopLeScan(mLeScanCallback);


    private void showMag(final int id) {
        // Goes through the main handler so the toast is shown on the main looper whichever thread
        // calls this.
        mHandler.post(() -> ToastUtils.show(id));
    }

    private RecycleDialog recycleDialog;


    /**
     * Creates the dialog on first use with mDatasList and a selection listener; later calls show
     * it again with the current list if it is hidden.
     */
    private void showRecycleDialog() {
        if (recycleDialog == null) {
            recycleDialog = new RecycleDialog(this, new OnSelectedListener() {
                @Override
                public void onSelected(Object object) {
                    // Selections within 1000 ms of the last are ignored. A null selection asks for
                    // a rescan. A device selection drops any current link and stores the device,
                    // then connects through BleService only for LE-type devices before the dialog
                    // closes.
                    if (!AppUtils.isFastDoubleClick(1000)) {
                        SoundPoolUtil.getInstance(ControlLeActivity.this).play(3);
                        // 选择了设备
                        if (object == null) {
                            if (!isScaning)
                                startScan();
                        } else {
                            if (isConnected && mBluetoothDevice != null) {
                                disconnectDevice(mBluetoothDevice);// 断开设备
                            }

                            mSearchResultDevice = (SearchResult) object;
                            mBluetoothDevice = mSearchResultDevice.device;
                            if (mBluetoothDevice == null) {
                                return;
                            }
                            Log.i(TAG, "onSelected: " + mBluetoothDevice.getType());
                            if (mBluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                                isBluetoothLe = true;
                                connectDevice(mBluetoothDevice);
                            } else {
                                isBluetoothLe = false;
                            }
                            recycleDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onError() {
                    // On a dialog error the LE scan is stopped.
                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                }
            }, mDatasList);
            recycleDialog.show();
        } else {
            if (!recycleDialog.isShowing()) {
                recycleDialog.show(mDatasList);
            }
        }

    }

    /**
     * mBleService is set when the bind completes and cleared when the service disconnects; the
     * connect, disconnect, send and GATT paths go through it.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBleService = ((BleService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBleService = null;
        }
    };
}
