// Stand-in for the Jieli OTA SDK: replaces its file helper (reading a raw resource whole).
package com.jieli.jl_bt_ota.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * All bytes of res/raw/<id>, or null when it cannot be read.
     */
    public static byte[] getFromRaw(Context context, int id) {
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "getFromRaw: " + e);
            return null;
        }
    }
}
