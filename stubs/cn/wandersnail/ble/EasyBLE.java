/*
 * Stand-in for the EasyBLE library's EasyBLE: the builder chain MainApplication calls and
 * initialize(Application); it keeps the configuration and nothing else.
 */
package cn.wandersnail.ble;

import android.app.Application;

import cn.wandersnail.commons.poster.ThreadMode;

public class EasyBLE {
    private final ScanConfiguration mScanConfiguration;
    private final ScannerType mScannerType;
    private final boolean isObserveAnnotationRequired;
    private final ThreadMode mMethodDefaultThreadMode;
    private Application mApplication;

    private EasyBLE(Builder builder) {
        mScanConfiguration = builder.mScanConfiguration;
        mScannerType = builder.mScannerType;
        isObserveAnnotationRequired = builder.isObserveAnnotationRequired;
        mMethodDefaultThreadMode = builder.mMethodDefaultThreadMode;
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    public void initialize(Application application) {
        mApplication = application;
    }

    public static class Builder {
        private ScanConfiguration mScanConfiguration;
        private ScannerType mScannerType;
        private boolean isObserveAnnotationRequired;
        private ThreadMode mMethodDefaultThreadMode;

        public Builder setScanConfiguration(ScanConfiguration configuration) {
            mScanConfiguration = configuration;
            return this;
        }

        public Builder setScannerType(ScannerType type) {
            mScannerType = type;
            return this;
        }

        public Builder setObserveAnnotationRequired(boolean required) {
            isObserveAnnotationRequired = required;
            return this;
        }

        public Builder setMethodDefaultThreadMode(ThreadMode mode) {
            mMethodDefaultThreadMode = mode;
            return this;
        }

        public EasyBLE build() {
            return new EasyBLE(this);
        }
    }
}
