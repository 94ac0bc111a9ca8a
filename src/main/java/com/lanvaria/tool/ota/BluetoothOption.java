package com.lanvaria.tool.ota;

/**
 * The firmware OTAManager sends. It sends the bytes; the path is only kept, as UpdateActivity's
 * startOTA(String) that sets it is never called.
 */
public class BluetoothOption {

    private String mFirmwareFilePath;
    private byte[] mFirmwareFileData;

    public void setFirmwareFilePath(String firmwareFilePath) {
        mFirmwareFilePath = firmwareFilePath;
    }

    public void setFirmwareFileData(byte[] firmwareFileData) {
        mFirmwareFileData = firmwareFileData;
    }

    public byte[] getFirmwareFileData() {
        return mFirmwareFileData;
    }
}
