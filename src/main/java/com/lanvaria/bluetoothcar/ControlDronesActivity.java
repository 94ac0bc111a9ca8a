/*
 * Turns the phone into a drone remote that sends no connection-based traffic: stick and tilt input
 * is encoded by Protocol1 and broadcast as manufacturer-specific data in non-connectable BLE
 * advertisements. ManualView and MotionView callbacks, the four trim views and the command buttons
 * all write into the one shared mProtocol1. rockerRunnable reads it on the main-looper handler
 * every 50 ms and pushes the newest packet into the running advertisement. One-shot commands such
 * as takeoff, landing, stop, calibration and roll stay in the packet until holdRunnable clears
 * them. Advertising and the send loop run only between onResume and onPause.
 */
package com.lanvaria.bluetoothcar;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.PeriodicAdvertisingParameters;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.appcompat.app.AppCompatActivity;

import com.jieli.jl_bt_ota.util.PreferencesHelper;
import com.lanvaria.interfaces.MsgCallback;
import com.lanvaria.service.BleService;
import com.lanvaria.utils.AppUtils;
import com.lanvaria.utils.BufChangeHex;
import com.lanvaria.utils.Protocol1;
import com.lanvaria.utils.SoundPoolUtil;
import com.lanvaria.utils.ToastUtils;
import com.lanvaria.widget.ManualView;
import com.lanvaria.widget.MicroTrimView;
import com.lanvaria.widget.MotionView;

public class ControlDronesActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The first trim view's target depends on hand mode. In right-hand mode it sets trim 1;
     * otherwise it sets trim 4. The value is written to preferences before it is sent, and only
     * when isAutoSaveParam is on.
     */
    private MicroTrimView.ICallBack trim1CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int key) {
            if (mApplication.isRightMode()){
                if (mApplication.isAutoSaveParam){
                    //自动保存到本地
                    PreferencesHelper.putIntValue(mApplication,"trim2",key);
                }
                mProtocol1.setTrim1(key);
            }else {
                if (mApplication.isAutoSaveParam){
                    //自动保存到本地
                    PreferencesHelper.putIntValue(mApplication,"trim1",key);
                }
                mProtocol1.setTrim4(key);
            }
        }
    };


    /**
     * Mirror of trim1CB: in right-hand mode it sets trim 4, otherwise trim 1. Its saved key swaps
     * the same way, so restoreTrims can put each view back where it was.
     */
    private MicroTrimView.ICallBack trim2CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int key) {
            if (mApplication.isRightMode()){
                if (mApplication.isAutoSaveParam){
                    //自动保存到本地
                    PreferencesHelper.putIntValue(mApplication,"trim1",key);
                }
                mProtocol1.setTrim4(key);
            }else {
                if (mApplication.isAutoSaveParam){
                    //自动保存到本地
                    PreferencesHelper.putIntValue(mApplication,"trim2",key);
                }
                mProtocol1.setTrim1(key);
            }
        }
    };
    /**
     * trim3 and trim4 both save under "trim4" and both drive trim 2, so restoreTrims restores them
     * to the same stored value.
     */
    private MicroTrimView.ICallBack trim3CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int key) {
            if (mApplication.isAutoSaveParam){
                //自动保存到本地
                PreferencesHelper.putIntValue(mApplication,"trim4",key);
            }
            mProtocol1.setTrim2(key);
        }
    };
    private MicroTrimView.ICallBack trim4CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int key) {
            if (mApplication.isAutoSaveParam){
                //自动保存到本地
                PreferencesHelper.putIntValue(mApplication,"trim4",key);
            }
            mProtocol1.setTrim2(key);
        }
    };

    private final String TAG = "ControlDronesActivity";
    private BluetoothDevice mBluetoothDevice;
    private BleService mBleService;
    private MainApplication mApplication;
    private boolean isRegisterReceiver;

    private ImageView mBluetoothIV, mRockerIV, mBackIV, mMotionIV, mRollIv, mCalibration, con_rising, con_landing, mBatIv;
    private AdvertisingSetCallback mAdvertisingSetCallback;
    private AdvertisingSetParameters mAdvertisingSetParameters;
    private AdvertiseData mScanResponseData;
    /**
     * Single packet state shared by every input callback and both runnables; rockerRunnable
     * broadcasts whatever it holds at each tick.
     */
    private Protocol1 mProtocol1 = new Protocol1();
    private boolean isMotionMode, isRoll;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private TextView mDeviceName, mSpeedTv, mBatTv, con_upload_tv, drone_stop;
    private RelativeLayout ll_trim;
    private PeriodicAdvertisingParameters mPeriodicAdvertisingParameters;
    /**
     * Message codes handled by mCallback on the main-looper handler.
     */
    private static final int MSG_SCANING_STATUS = 0xABCF;
    private static final int MSG_UPDATE_BAT = 0xABCE;
    private String UUID_SERVICE = "00001502-0000-1000-8000-00805F9B34FB";

    private ManualView mManualView;
    private MotionView mMotionView;
    private AdvertiseData mAdvertiseData;
    private AdvertisingSet mAdvertisingSet;
    /**
     * Manufacturer ID under which the packet is stored, both when mAdvertiseData is built and when
     * rockerRunnable replaces the entry.
     */
    private int DataID = 0x1502;
    /**
     * isConnected reflects a successful advertising start reported by the callbacks, not a link,
     * since advertising is non-connectable. rockerRunnable sends updates only while it is true.
     */
    private boolean isConnected, isReconnect;
    private boolean isScaning;
    BluetoothManager mBluetoothManager;
    private AdvertiseSettings mAdvertiseSettings;
    private boolean isBluetoothLe = true;
    private AdvertiseCallback mAdvertiseCallback;
    private View mViewControl;
    private boolean isManual, isRight;
    private Handler mHandler;
    private boolean initMotion, isSpeedMode;
    private MicroTrimView trim1, trim2, trim3, trim4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_control);
        // The handler must exist before initBle, because showMag posts through it. mApplication
        // must be set before initView, because the view setup reads its modes.
        mHandler = new Handler(getMainLooper(), mCallback);
        mApplication = MainApplication.getInstance();
        initView();
        initBle();
        // Builds the advertising settings and the first data packet. The packet comes from
        // mProtocol1 as initView left it, for example speed level 5 in multi-channel mode. Nothing
        // is broadcast until onResume.
        initBluetoothAdvertise();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If Bluetooth was off, initBle opens the system enable dialog. Returning from that dialog
        // resumes this activity, so the loop and advertising start here once the adapter is
        // enabled.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // First tick comes 500 ms after resume; after that rockerRunnable reschedules itself
            // every 50 ms.
            mHandler.postDelayed(rockerRunnable, 1000 / 2);
            startBleAdvertising();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The loop is removed before advertising stops. Otherwise a pending tick could call
        // startBleAdvertising again after the pause.
        mHandler.removeCallbacks(rockerRunnable);
        stopBleAdvertising();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the tilt sensor started in motionViewInit. Passing null then drops every pending
        // runnable on the handler, including the loop and any holdRunnable still pending.
        mMotionView.finishSensor();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the 0x01 used by initBle for the enable-Bluetooth request.
        if (requestCode == 1) {
            if (resultCode != RESULT_OK) {
                ToastUtils.show(R.string.msg_not_permision);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finds the views, attaches click and trim callbacks, sets up both input views and restores
     * the trims. The shown controls and the Protocol1 send flags are then chosen by single- or
     * multi-channel mode.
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
        drone_stop = findViewById(R.id.drone_stop);
        mRollIv = findViewById(R.id.con_roll_iv);
        mCalibration = findViewById(R.id.con_calibration);
        con_rising = findViewById(R.id.con_rising);
        con_landing = findViewById(R.id.con_landing);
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
        con_rising.setOnClickListener(this);
        con_landing.setOnClickListener(this);
        con_upload_tv.setOnClickListener(this);
        drone_stop.setOnClickListener(this);

        manualViewInit();
        motionViewInit();
        trim1.onClickEvent(trim1CB);
        trim2.onClickEvent(trim2CB);
        trim3.onClickEvent(trim3CB);
        trim4.onClickEvent(trim4CB);
        restoreTrims();
        if (mApplication.isSingleChannel) {
            mRollIv.setVisibility(View.INVISIBLE);
            mCalibration.setVisibility(View.GONE);
            con_rising.setVisibility(View.GONE);
            con_landing.setVisibility(View.GONE);
            mSpeedTv.setVisibility(View.GONE);

            // In single-channel mode the first send flag follows isFuncMode and the second is
            // forced true. The multi-channel branch sets both false.
            mProtocol1.setSendNoPer(mApplication.isFuncMode());
            mProtocol1.setSendNoPer1(true);
        } else {
            mRollIv.setVisibility(View.VISIBLE);
            mCalibration.setVisibility(View.VISIBLE);
            con_rising.setVisibility(View.VISIBLE);
            con_landing.setVisibility(View.VISIBLE);
            mSpeedTv.setVisibility(View.VISIBLE);
            ll_trim.setVisibility(View.VISIBLE);
            trim1.setVisibility(View.VISIBLE);
            trim2.setVisibility(View.VISIBLE);
            trim3.setVisibility(View.VISIBLE);
            mSpeedTv.setText("30%");
            // Speed starts at level 5 shown as 30%, the lowest step of the cycle handled in
            // onClick.
            mProtocol1.setSpeedLocal(5);
            mProtocol1.setSendNoPer(false);
            mProtocol1.setSendNoPer1(false);
        }
        // In both modes the Bluetooth button and the battery icon and text stay hidden.
        mBluetoothIV.setVisibility(View.GONE);
        mBatIv.setVisibility(View.GONE);
        mBatTv.setVisibility(View.GONE);
    }

    private void registerBleReceiver() {
        if (isRegisterReceiver) return;
        isRegisterReceiver = true;
    }


    /**
     * If the adapter is missing or disabled, a toast is shown and the system is asked to turn
     * Bluetooth on. The result comes back through onActivityResult.
     */
    private void initBle() {
        mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mBluetoothAdapter != null) {
            mBluetoothAdapter.isLe2MPhySupported();
            mBluetoothAdapter.isLeExtendedAdvertisingSupported();
        }
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            showMag(R.string.msg_not_support);
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 0x01);
            return;
        }
    }

    /**
     * On API 26 and above this builds legacy-mode AdvertisingSetParameters for
     * startAdvertisingSet: not connectable, not scannable, shortest predefined interval, 1 dBm
     * transmit power. Older versions get AdvertiseSettings for the classic startAdvertising call.
     */
    private void initBluetoothAdvertise() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAdvertisingSetParameters = new AdvertisingSetParameters.Builder().setLegacyMode(true)
                    .setConnectable(false)///不可连接
                    .setAnonymous(false)//不匿名
                    .setInterval(AdvertisingSetParameters.INTERVAL_LOW)///广播间隔
                    .setTxPowerLevel(1)///发射功率
                    .setPrimaryPhy(BluetoothDevice.PHY_LE_1M)///1M模式
                    .setSecondaryPhy(BluetoothDevice.PHY_LE_2M)///2M模式
                    .setScannable(false)//是否可扫描
                    .build();

            mPeriodicAdvertisingParameters = new PeriodicAdvertisingParameters.Builder()
                    .setIncludeTxPower(false)
                    .setInterval(80)
                    .build();
            // Keeps the AdvertisingSet handle so rockerRunnable can change the data in place.
            // Stopping clears the handle and the flag, so the next tick restarts advertising.
            mAdvertisingSetCallback = new AdvertisingSetCallback() {
                @Override
                public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
                    mAdvertisingSet = advertisingSet;
                    // The handle is stored whatever the status, but the loop only sends while the
                    // status was ADVERTISE_SUCCESS.
                    isConnected = status == AdvertisingSetCallback.ADVERTISE_SUCCESS;
                }

                @Override
                public void onAdvertisingSetStopped(AdvertisingSet advertisingSet) {
                    isConnected = false;
                    mAdvertisingSet = null;
                }

                @Override
                public void onAdvertisingDataSet(AdvertisingSet advertisingSet, int status) {

                }

                @Override
                public void onScanResponseDataSet(AdvertisingSet advertisingSet, int status) {

                }
            };
        } else {
            // Low latency mode and high power for the classic advertiser. Timeout 0 means
            // advertising runs with no time limit until stopped.
            mAdvertiseSettings = new AdvertiseSettings.Builder().setConnectable(false)//不可连接
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)///低延迟
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)///发射功率
                    .setTimeout(0)
                    .build();
            mAdvertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    super.onStartSuccess(settingsInEffect);
                    isConnected = true;
                }

                @Override
                public void onStartFailure(int errorCode) {
                    super.onStartFailure(errorCode);
                    Log.i("Advertise", "开启服务失败，失败码 = " + errorCode);
                    isConnected = false;
                }
            };
        }

        // Built once, with no name or TX power so the packet fits in the legacy payload.
        // rockerRunnable later replaces the entry under DataID in this object's manufacturer data
        // instead of building a new AdvertiseData.
        mAdvertiseData = new AdvertiseData.Builder()//广播的内容
                .setIncludeDeviceName(false)///广播包中不加设备名称
                .setIncludeTxPowerLevel(false)//不加发射等级
                .addManufacturerData(DataID, mProtocol1.packageOf8())///制造商 特有 Data
                .build();
    }

    /**
     * The advertiser is fetched again on each start because the adapter returns null for it while
     * Bluetooth is off. On API 26 and above, the scan response, periodic parameters and periodic
     * data are passed as null.
     */
    private void startBleAdvertising() {
        if (mBluetoothAdapter == null) return;
        mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        //判断是否可以广播
        if (!mBluetoothAdapter.isEnabled() || mBluetoothLeAdvertiser == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mAdvertisingSetCallback != null && mAdvertisingSetParameters != null) {
                mBluetoothLeAdvertiser.startAdvertisingSet(mAdvertisingSetParameters, mAdvertiseData, null, null, null, mAdvertisingSetCallback);
            }
        } else {
            if (mAdvertiseCallback != null && mAdvertiseSettings != null) {
                mBluetoothLeAdvertiser.startAdvertising(mAdvertiseSettings, mAdvertiseData, mAdvertiseCallback);
            }
        }

    }

    /**
     * Stops with the same callback object that started advertising. It uses the advertiser saved
     * by the last startBleAdvertising, so nothing happens if advertising was never started.
     */
    private void stopBleAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (mAdvertisingSetCallback != null) {
                    mBluetoothLeAdvertiser.stopAdvertisingSet(mAdvertisingSetCallback);
                }
            } else {
                if (mAdvertiseCallback != null) {
                    mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
                }
            }
        }
    }

    /**
     * Threshold for rockerRunnable: a roll fires only when AppUtils.getSubtract between a stick
     * channel and centre 128 exceeds this value.
     */
    public int channel = 20;
    /**
     * Each 50 ms tick first resolves an armed roll, then rebroadcasts the packet. Channel 1 is
     * checked before channel 2, so only one direction is picked per arming. Below 128 on channel 1
     * gives direction 1 and above gives 2; channel 2 gives 3 or 4. isRoll is cleared at once, so
     * one arming yields one roll. holdRunnable is then rescheduled to 300 ms to end the command.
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

            // The packet is rebuilt every tick even if nothing changed, so the broadcast always
            // carries the latest channels and flags.
            if (isConnected && mAdvertiseData != null) {

                mAdvertiseData.getManufacturerSpecificData().put(DataID, mProtocol1.packageOf8());
                Log.i(TAG, "writeAdvertiseData: 发送" + BufChangeHex.toHex(mProtocol1.packageOf8()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (mAdvertisingSet != null) {
                        mAdvertisingSet.setAdvertisingData(mAdvertiseData);
                    } else {
                        // A null set means advertising has not started yet or was stopped, so it
                        // is started with the current data.
                        startBleAdvertising();
                    }
                } else {
                    // The classic advertiser cannot change data while running, so it is restarted
                    // to take the new packet.
                    stopBleAdvertising();
                    startBleAdvertising();
                }

            }
            // The remove before posting keeps a single pending tick. At 1000 / 20 = 50 ms that
            // gives 20 packet updates per second.
            mHandler.removeCallbacks(rockerRunnable);
            mHandler.postDelayed(rockerRunnable, 1000 / 20);
        }
    };
    /**
     * Ends any one-shot command: both flags are cleared, the roll direction goes back to 0, and
     * the roll button is disarmed. It runs 1000 ms after stop, calibration, takeoff or landing,
     * 300 ms after a roll fires, or 4000 ms after arming a roll that was never triggered.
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

    @Override
    public void onClick(View v) {
        //点击按键声音
        SoundPoolUtil.getInstance(this).play(3);
        switch (v.getId()) {
            case R.id.con_backcar_bluetooth:
                finish();
                break;
            case R.id.drone_stop:
                //停转
                mProtocol1.stop();
                // The stop command stays in the packet for about 1000 / 50 = 20 broadcast ticks
                // before holdRunnable clears it.
                mHandler.postDelayed(holdRunnable, 1000);
                break;
            case R.id.con_bluetoothcar:

                break;
            case R.id.con_motion:
                // Turning tilt mode off puts both sticks back to the 128,128 centre and resets the
                // manual view, so the last tilt values do not keep steering.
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
            case R.id.con_roll_iv:
                // A second press disarms at once by posting holdRunnable immediately. Arming gives
                // the stick 4 seconds to pick a direction before holdRunnable disarms it.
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
            case R.id.con_calibration:
                mProtocol1.calibration();
                mHandler.postDelayed(holdRunnable, 1000);
                break;
            case R.id.con_rising:
                mProtocol1.setOneKeyFly();
                mHandler.postDelayed(holdRunnable, 1000);
                break;
            case R.id.con_speed_tv:
                // Speed cycles 5 (30%) → 7 (60%) → 9 (100%) → 5. Any level up to 5 goes to 7, and
                // 6 or 7 goes to 9. A level of 8, or above 9, matches no branch and is left as is.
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
            case R.id.con_landing:
                mProtocol1.setOneKeyDown();
                mHandler.postDelayed(holdRunnable, 1000);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the stick view, hides the tilt view and passes the hand mode and single-channel flag
     * to ManualView. Stick changes come back through the MsgCallback below.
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
            public void onCallback(Message msg) {
                // 摇杆数据刷新
                if (msg.what == ManualView.MANUAL_VALUE) {
                    Bundle bundle = msg.getData();
                    // Stick values are applied only while the manual view is visible.
                    if (mManualView.getVisibility() == View.VISIBLE) {
                        mProtocol1.setChannel1(bundle.getInt("Channel1"));
                        mProtocol1.setChannel2(bundle.getInt("Channel2"));
                        // The view's Channel4 goes to protocol channel 3, and its Channel3 goes to
                        // protocol channel 4 through a dead band. Values 108 to 148 send 128.
                        // Outside that band the value moves 20 toward centre, so 200 sends 180, 60
                        // sends 80 and 149 sends 129.
                        mProtocol1.setChannel3(bundle.getInt("Channel4"));
                        int headless = bundle.getInt("Channel3");
                        if (headless > 148) {
                            mProtocol1.setChannel4(headless - 20);
                        } else if (headless < 108) {
                            mProtocol1.setChannel4(headless + 20);
                        } else {
                            mProtocol1.setChannel4(128);
                        }
                    }
                }
            }

            // When the sticks are released, all four channels return to centre 128.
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
     * The initMotion guard starts the sensor only once per activity; onDestroy stops it. Tilt
     * values reach the protocol only while isMotionMode is on.
     */
    public void motionViewInit() {
        if (initMotion) return;
        initMotion = true;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mMotionView.startSensor();
        mMotionView.setMsgCallback(new MsgCallback() {
            @Override
            public void onCallback(Message msg) {
                // 重力感应方向变化
                if (msg.what == MotionView.MOTION_VALUE) {
                    Bundle bundle = msg.getData();
                    // Both axes are masked to 0 to 255 and the second axis is inverted, so a raw
                    // 50 becomes 205. The stick images are drawn at 255 - Channel2, which shows
                    // the raw 50 again.
                    int Channel1 = bundle.getInt("Channel1") & 0xff;
                    int Channel2 = (0xff - bundle.getInt("Channel2")) & 0xff;
                    bundle.getInt("degreeCurrent");
                    bundle.getBoolean("step");
                    // In single-channel mode tilt drives protocol channels 1 and 3, split across
                    // the two stick images by hand mode. In multi-channel mode the inverted axis
                    // drives channel 2. The other axis drives channel 4 in right-hand mode, or
                    // channel 1 otherwise, and is drawn on one stick.
                    if (mApplication.isSingleChannel) {
                        if (isMotionMode) {
                            if (mManualView.isRight()) {
                                mProtocol1.setChannel1(Channel1);
                                mProtocol1.setChannel3(Channel2);
                                mManualView.setLeftRudderPoint(new Point(Channel1, 128));
                                mManualView.setRightRudderPoint(new Point(128, 255 - Channel2));
                            } else {
                                mProtocol1.setChannel1(Channel1);
                                mProtocol1.setChannel3(Channel2);
                                mManualView.setLeftRudderPoint(new Point(128, 255 - Channel2));
                                mManualView.setRightRudderPoint(new Point(Channel1, 128));
                            }
                        }
                    } else {
                        if (isMotionMode) {
                            mProtocol1.setChannel2(Channel2);
                            if (mManualView.isRight()) {
                                mProtocol1.setChannel4(Channel1);
                                mManualView.setLeftRudderPoint(new Point(Channel1, 255 - Channel2));
                            } else {
                                mProtocol1.setChannel1(Channel1);
                                mManualView.setRightRudderPoint(new Point(Channel1, 255 - Channel2));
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
     * Stored trims are read with 128, the centre, as the default when a key is absent. With
     * auto-save off every trim is centred, whatever values are stored.
     */
    private void restoreTrims() {
        SharedPreferences sp = PreferencesHelper.getSharedPreferences(MainApplication.getInstance());
        if (mApplication.isAutoSaveParam){
            //设置本地值
            // In right-hand mode trim1CB saves under trim2 and trim2CB under trim1.
            trim1.setPosition(sp.getInt(mApplication.isRightMode() ? "trim2" : "trim1",128));
            trim2.setPosition(sp.getInt(mApplication.isRightMode() ? "trim1" : "trim2",128));
            trim3.setPosition(sp.getInt("trim4",128));
            trim4.setPosition(sp.getInt("trim4",128));
        }else {
            //不使用本地值，设置为默认中间值
            trim1.setPosition(128);
            trim2.setPosition(128);
            trim3.setPosition(128);
            trim4.setPosition(128);
        }

    }

    /**
     * Runs on the main looper. Battery levels map to images in steps: above 100 shows "100%" with
     * four bars, 76 to 100 four bars, 51 to 75 three, 26 to 50 two, 1 to 25 one red bar. At 0 or
     * below the text reads "0%" and the image stays unchanged. For example, 60 shows "60%" with
     * three bars.
     */
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCANING_STATUS:
                    isScaning = false;
                    break;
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
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * The toast is posted to the main-looper handler, so mHandler must be set before this is
     * called.
     */
    private void showMag(final int strId) {
        mHandler.post(() -> ToastUtils.show(strId));
    }

}
