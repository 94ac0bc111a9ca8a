// Stand-in for the Jieli OTA SDK: replaces its Bluetooth helpers (adapter state, address <-> bytes).
package com.jieli.jl_bt_ota.util;

import android.bluetooth.BluetoothAdapter;

public class BluetoothUtil {

    public static boolean isBluetoothEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * "AA:BB:CC:DD:EE:FF" -> 6 bytes, first byte first.
     */
    public static byte[] addressCovertToByteArray(String address) {
        String[] parts = address.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /**
     * The inverse: bytes -> "AA:BB:CC:DD:EE:FF".
     */
    public static String hexDataCovetToAddress(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(':');
            }
            builder.append(String.format("%02X", data[i] & 0xFF));
        }
        return builder.toString();
    }
}
