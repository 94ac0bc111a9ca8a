// Stand-in for the Jieli OTA SDK: replaces its preferences helper; hands on to one
// SharedPreferences file.
package com.jieli.jl_bt_ota.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {

    private static final String NAME = "preferences_helper";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putIntValue(Context context, String key, int value) {
        getSharedPreferences(context).edit().putInt(key, value).apply();
    }
}
