package com.lanvaria.tool.ota;

/**
 * Where OTAManager takes the firmware from: the bytes when set, otherwise the file at the path.
 */
public class BluetoothOption {

    private String mFirmwareFilePath;
    private byte[] mFirmwareFileData;

    public void setFirmwareFilePath(String firmwareFilePath) {
        mFirmwareFilePath = firmwareFilePath;
    }

    public String getFirmwareFilePath() {
        return mFirmwareFilePath;
    }

    public void setFirmwareFileData(byte[] firmwareFileData) {
        mFirmwareFileData = firmwareFileData;
    }

    public byte[] getFirmwareFileData() {
        return mFirmwareFileData;
    }
}
