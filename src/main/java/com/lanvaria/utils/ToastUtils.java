/*
 * Reuses one static Toast for every message, so each show call replaces the text of the same toast
 * instead of queueing another. init must run first to create it. The Activity overloads post the
 * update through runOnUiThread, so they can be called from background threads.
 */
package com.lanvaria.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * 类说明：  提示类
 */

public class ToastUtils {
	
	private static Toast mToast;

	public static void init(Context context) {

		// Later calls keep the first toast and the context it was made with.
		if (mToast == null) {
			
			//初始化提示为空
			mToast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
			
		}
	}
	
	public static void show(int id) {

		mToast.setText(id);
		mToast.show();
	}

	public static void show(CharSequence s) {
		mToast.setText(s);
		mToast.show();
	}

	public static void showToastShort(CharSequence s) {

		mToast.setText(s);
		mToast.show();
		
	}

	public static void show(final int id, Activity activity) {

		// runOnUiThread runs the block at once when already on the UI thread and otherwise posts
		// it.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				mToast.setText(id);
				mToast.show();
				
			}
		});
	}

	public static void show(final CharSequence s, Activity activity) {

		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				mToast.setText(s);
				
                mToast.show();
			}
		});
	}

	public static void showToastShort(final CharSequence s, Activity activity) {
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				mToast.setText(s);
                mToast.show();
			}
		});
		
	}

	public void cancelToast() {// 取消当前显示的Toast

		if (mToast != null) {
			
			mToast.cancel();
			
		}
	}

}
