// Stand-in for the Jieli OTA SDK: replaces its byte/int conversions.
package com.jieli.jl_bt_ota.util;

public class CHexConver {

    /**
     * The byte as unsigned, 0..255.
     */
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * The low 8 bits, so 256 wraps to 0.
     */
    public static byte intToByte(int i) {
        return (byte) i;
    }
}
