/*
 * Stand-in for the BluetoothKit library's SearchRequest: the LE scan passes of one search, each
 * a duration in ms, run one after another by BluetoothClient.search.
 */
package com.inuker.bluetooth.library.search;

import java.util.ArrayList;
import java.util.List;

public class SearchRequest {
    private final List<Integer> mDurations;

    private SearchRequest(List<Integer> durations) {
        mDurations = durations;
    }

    public List<Integer> getDurations() {
        return mDurations;
    }

    public static class Builder {
        private final List<Integer> mDurations = new ArrayList<>();

        public Builder searchBluetoothLeDevice(int duration, int times) {
            for (int i = 0; i < times; i++) {
                mDurations.add(duration);
            }
            return this;
        }

        public Builder searchBluetoothLeDevice(int duration) {
            return searchBluetoothLeDevice(duration, 1);
        }

        public SearchRequest build() {
            return new SearchRequest(new ArrayList<>(mDurations));
        }
    }
}
