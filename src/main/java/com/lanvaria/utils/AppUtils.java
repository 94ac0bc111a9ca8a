/*
 * Static helpers for joystick scaling, app language, differences and double-click detection. Only
 * isFastDoubleClick keeps state: a static timestamp shared by all callers.
 */
package com.lanvaria.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * 类说明：  应用工具类
 */

public class AppUtils {

	/** 上一次调用isFastDoubleClick的时间，0表示还没有调用过 */
	private static long lastClickTime = 0;

	/**
	 *  功能 ： 按速度档缩放摇杆值，离中位128的距离乘以 speed/9（9为100%），结果限制在0..255
	 */
	public static byte changeXonSpeedB(int value, double speed) {

		// Example: value 200 at speed 4.5 gives 128 + 72 * 4.5 / 9 = 164. At speed 18 it gives
		// 272, which is clamped to 255. The cast truncates toward zero.
		int result = (int) (128 + (value - 128) * speed / 9);

		if (result < 0) {

			result = 0;

		} else if (result > 255) {

			result = 255;

		}

		// Results above 127 become negative bytes, but the bits still hold 0..255.
		return (byte) result;
	}

	/**
	 *  功能 ： 切换应用语言，之后从资源读取的字符串都使用新的语言
	 */
	public static void changeAppLanguage(Context context, Locale locale) {

		Resources resources = context.getResources();

		// 用副本更新，资源才能算出配置的变化
		Configuration configuration = new Configuration(resources.getConfiguration());

		configuration.setLocale(locale);

		resources.updateConfiguration(configuration, resources.getDisplayMetrics());

		Locale.setDefault(locale);
	}

	/**
	 *  功能 ： 两个数的差的绝对值
	 */
	public static int getSubtract(int a, int b) {

		return Math.abs(a - b);
	}

	/**
	 *  功能 ： 距上一次调用不到ms毫秒时返回true，每次调用都记下时间
	 */
	public static boolean isFastDoubleClick(long ms) {

		long time = System.currentTimeMillis();

		// The first call returns false because lastClickTime starts at 0.
		boolean isFast = lastClickTime > 0 && time - lastClickTime < ms;

		lastClickTime = time;

		return isFast;
	}

}
