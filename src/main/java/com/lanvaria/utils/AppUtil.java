/*
 * Asks the default adapter to switch Bluetooth on, and does nothing on a device without an
 * adapter.
 */
package com.lanvaria.utils;

import android.bluetooth.BluetoothAdapter;

/**
 * 类说明：  蓝牙工具类
 */

public class AppUtil {

	/**
	 *  功能 ： 请求默认蓝牙适配器打开蓝牙
	 */
	public static void enableBluetooth() {

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if (adapter != null) {

			adapter.enable();

		}
	}

}
