package com.lanvaria.utils;

/**
 * 类说明：  字节与十六进制、位的转换
 */

public class BufChangeHex {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 *  功能 ： 字节数组转十六进制字符串，如 {0x66, 0x0A} 为 "660A"
	 */
	public static String toHex(byte[] buf) {

		StringBuilder sb = new StringBuilder(buf.length * 2);

		for (byte b : buf) {

			sb.append(HEX[(b >> 4) & 0x0F]);

			sb.append(HEX[b & 0x0F]);

		}

		return sb.toString();
	}

	/**
	 *  功能 ： 取字节的8个位（0或1），下标0为最高位
	 */
	public static byte[] getBooleanArray(byte b) {

		byte[] array = new byte[8];

		for (int i = 0; i < 8; i++) {

			array[i] = (byte) ((b >> (7 - i)) & 1);

		}

		return array;
	}

	/**
	 *  功能 ： 由8个位拼成字节，b0为最高位，与getBooleanArray相反
	 */
	public static byte getByteFromBit(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7) {

		return (byte) ((b0 << 7) | (b1 << 6) | (b2 << 5) | (b3 << 4) | (b4 << 3) | (b5 << 2) | (b6 << 1) | b7);
	}

}
