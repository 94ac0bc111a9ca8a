/*
 * Application singleton that stores itself in sInstance during onCreate and reads the app label
 * and version code. It then sets up the toast and sound helpers, loads five saved settings flags
 * from the "data" preferences, and applies the sound and language choices. Last, it configures the
 * EasyBLE library for low-latency, BLE-only scanning. Other classes read and change the settings
 * through getInstance and the getters and setters, which touch only the in-memory fields.
 */
package com.lanvaria.bluetoothcar;

import android.app.Application;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.ble.ScanConfiguration;
import cn.wandersnail.ble.ScannerType;
import cn.wandersnail.commons.poster.ThreadMode;

import com.lanvaria.utils.AppUtils;
import com.lanvaria.utils.SoundPoolUtil;
import com.lanvaria.utils.ToastUtils;

import java.util.Locale;

public class MainApplication extends Application {

    private static final String TAG = "MainApplication";
    /**
     * Set at the start of onCreate; getInstance returns null until the application has been
     * created.
     */
    private static MainApplication sInstance;
    private String appName = null;
    private int appVersion;
    private int captureSize;
    private String deviceUUID;
    private boolean rightMode, soundMode, languageMode, funcMode,connectMode;

    /**
     * Public fields read directly by other classes; isSingleChannel starts true, which makes the
     * main screen's start button open ControlActivity.
     */
    public boolean isSingleChannel = true;
    public boolean isAutoSaveParam = false;
    public boolean isConnectedAlone = true;

    @Override
    public void onCreate() {
        super.onCreate();

        sInstance = this;

        PackageManager pm = getPackageManager();
        // appName starts as null, so the label is loaded here whenever the application is created.
        if (TextUtils.isEmpty(appName)) {
            appName = getApplicationInfo().loadLabel(pm).toString();
        }
        try {
            // If the package lookup fails, appVersion keeps its default of 0.
            appVersion = pm.getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ToastUtils.init(this);
        SoundPoolUtil.init(this.getApplicationContext());

        // Every flag defaults to false when its key is missing, so a fresh install starts with
        // sound off and the Chinese language.
        SharedPreferences data = getSharedPreferences("data", Context.MODE_PRIVATE);
        rightMode = data.getBoolean("right", false);
        soundMode = data.getBoolean("voice", false);
        languageMode = data.getBoolean("english", false);
        funcMode = data.getBoolean("func", false);
        connectMode = data.getBoolean("ctrl_mode", false);

        // Copied once here; setSoundMode later changes only the field, not SoundPoolUtil.enable.
        SoundPoolUtil.enable = soundMode;

        // languageMode false selects Chinese and true selects English.
        if (!languageMode) {
            AppUtils.changeAppLanguage(this.getApplicationContext(), Locale.CHINESE);
        } else {
            AppUtils.changeAppLanguage(this.getApplicationContext(), Locale.ENGLISH);
        }

        // easyble初始化
        ScanConfiguration config = new ScanConfiguration()
                .setScanSettings(new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build())
                .setAcceptSysConnectedDevice(false)
                .setOnlyAcceptBleDevice(true);
        // The scanner ignores devices the system has already connected and accepts only BLE
        // devices; callbacks run on the main thread by default, and observer methods need no
        // annotation.
        EasyBLE.getBuilder().setScanConfiguration(config)
                .setScannerType(ScannerType.LE)
                .setObserveAnnotationRequired(false)
                .setMethodDefaultThreadMode(ThreadMode.MAIN)
                .build()
                .initialize(this);
    }

    public static MainApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public String getAppName() {
        return appName;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public int getCaptureSize() {
        return captureSize;
    }

    public void setCaptureSize(int value) {
        captureSize = value;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String uuid) {
        deviceUUID = uuid;
    }

    public boolean isRightMode() {
        return rightMode;
    }

    /**
     * These setters change only the in-memory value; nothing in this class writes it back to the
     * preferences.
     */
    public void setRightMode(boolean rightMode) {
        this.rightMode = rightMode;
    }

    public boolean isSoundMode() {
        return soundMode;
    }

    public void setSoundMode(boolean soundMode) {
        this.soundMode = soundMode;
    }

    public boolean isLanguageMode() {
        return languageMode;
    }

    public void setLanguageMode(boolean languageMode) {
        this.languageMode = languageMode;
    }

    public boolean isFuncMode() {
        return funcMode;
    }

    public void setFuncMode(boolean funcMode) {
        this.funcMode = funcMode;
    }

    public boolean isConnectMode() {
        return connectMode;
    }

    public void setConnectMode(boolean connectMode) {
        this.connectMode = connectMode;
    }

}
