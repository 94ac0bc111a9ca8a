/*
 * Stand-in for the BluetoothKit library's BleConnectOptions: connect and service discovery
 * retries and time-outs (ms) used by BluetoothClient.connect.
 */
package com.inuker.bluetooth.library.connect.options;

/**
 * Copies the four Builder values once, when build() is called; later setter calls on the same
 * Builder leave options that were already built unchanged, so one Builder can make several
 * different options.
 */
public class BleConnectOptions {
    private final int mConnectRetry;
    private final int mConnectTimeout;
    private final int mServiceDiscoverRetry;
    private final int mServiceDiscoverTimeout;

    private BleConnectOptions(Builder builder) {
        mConnectRetry = builder.mConnectRetry;
        mConnectTimeout = builder.mConnectTimeout;
        mServiceDiscoverRetry = builder.mServiceDiscoverRetry;
        mServiceDiscoverTimeout = builder.mServiceDiscoverTimeout;
    }

    public int getConnectRetry() {
        return mConnectRetry;
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public int getServiceDiscoverRetry() {
        return mServiceDiscoverRetry;
    }

    public int getServiceDiscoverTimeout() {
        return mServiceDiscoverTimeout;
    }

    public static class Builder {
        // Defaults: one attempt each, 10 s to connect and 10 s to discover the services
        private int mConnectRetry = 0;
        private int mConnectTimeout = 10000;
        private int mServiceDiscoverRetry = 0;
        private int mServiceDiscoverTimeout = 10000;

        public Builder setConnectRetry(int retry) {
            mConnectRetry = retry;
            return this;
        }

        public Builder setConnectTimeout(int timeout) {
            mConnectTimeout = timeout;
            return this;
        }

        public Builder setServiceDiscoverRetry(int retry) {
            mServiceDiscoverRetry = retry;
            return this;
        }

        public Builder setServiceDiscoverTimeout(int timeout) {
            mServiceDiscoverTimeout = timeout;
            return this;
        }

        public BleConnectOptions build() {
            return new BleConnectOptions(this);
        }
    }
}
