/*
 * Stand-in for the BluetoothKit library's Beacon: splits a scan record into its advertising
 * entries (length, type, data); toString lists them.
 */
package com.inuker.bluetooth.library.beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Beacon {
    private final List<Item> mItems = new ArrayList<>();

    public Beacon(byte[] scanRecord) {
        byte[] bytes = scanRecord != null ? scanRecord : new byte[0];
        int i = 0;
        // Each entry is [len][type][len - 1 data bytes]; a zero length ends the record
        while (i < bytes.length) {
            int len = bytes[i] & 0xff;
            if (len == 0 || i + len >= bytes.length) {
                break;
            }
            mItems.add(new Item(len, bytes[i + 1] & 0xff, Arrays.copyOfRange(bytes, i + 2, i + 1 + len)));
            i += len + 1;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Item item : mItems) {
            sb.append(String.format(Locale.US, "@Len = %02X, @Type = 0x%02X -> ", item.mLen, item.mType));
            for (byte b : item.mData) {
                sb.append(String.format(Locale.US, "%02X", b & 0xff));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static class Item {
        final int mLen;
        final int mType;
        final byte[] mData;

        Item(int len, int type, byte[] data) {
            mLen = len;
            mType = type;
            mData = data;
        }
    }
}
